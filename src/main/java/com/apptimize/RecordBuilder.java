/*
 * Base for builders of PendingEventsRecord events that hold a list of long ids and a list of
 * TestKey events. Each setter replaces the whole content of its list and returns the concrete
 * builder through self(), so calls can be chained. The static accessors return the live lists
 * rather than copies, so a later setter call changes what an earlier caller sees.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class RecordBuilder<B extends RecordBuilder<B>> extends EventBuilder<PendingEventsRecord, B> {
    private final List<Long> ids = new ArrayList<Long>();
    private final List<TestKey> events = new ArrayList<TestKey>();

    RecordBuilder(EventKind type) {
        super(type);
    }

    B setIds(Collection<Long> ids) {
        this.ids.clear();
        this.ids.addAll(ids);
        return self();
    }

    B setEvents(Collection<TestKey> events) {
        this.events.clear();
        this.events.addAll(events);
        return self();
    }

    static Collection<Long> idsOf(RecordBuilder<?> builder) {
        return builder.ids;
    }

    static Collection<TestKey> eventsOf(RecordBuilder<?> builder) {
        return builder.events;
    }
}
