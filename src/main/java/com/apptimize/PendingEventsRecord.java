/*
 * Builds a pending-events record from a builder's ids and events, then writes them as JSON extras:
 * the ids as one array and, when any qualify, the events that have both times set as a second
 * array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingEventsRecord extends SerializableEvent
{
    private final Set<Long> uniqueIds;
    private final List<TestKey> events;

    private static final String eventsKey;

    //region Strings
    static
    {
        // Each char is XORed with the five-entry key, cycling by position, to build the events key
        // once at class load.
        final int[] key = { 2, 72, 86, 33, 5 };
        final char[] chars = "".toCharArray();
        for ( int j = 0; j < chars.length; j++ )
        {
            chars[j] = (char) ( chars[j] ^ key[j % 5] );
        }
        eventsKey = new String( chars ).intern();
    }
    //endregion

    public static RecordBuilder<?> createDefault()
    {
        return new DefaultRecordBuilder( EventKind.PENDING_EVENTS );
    }

    protected PendingEventsRecord( RecordBuilder<?> builder )
    {
        super( builder );
        // Copying into a HashSet collapses duplicate ids, and the read-only wrapper keeps the set
        // fixed after construction.
        uniqueIds = Collections.unmodifiableSet( new HashSet<>( RecordBuilder.idsOf( builder ) ) );
        events = new ArrayList<>( RecordBuilder.eventsOf( builder ) );
    }

    @Override
    protected void writeExtras( JSONObject record ) throws JSONException
    {
        final int breakFlag = SerializableEvent.counter;

        record.put( "", new JSONArray( uniqueIds ) );

        final JSONArray events = new JSONArray();

        for ( final TestKey event : this.events )
        {
            // Events whose start or end time is -1 are skipped; when SerializableEvent.counter is
            // nonzero, only the first event is examined.
            if ( event.getStartTime() != -1L && event.getEndTime() != -1L )
                events.put( event.toJson() );

            if ( breakFlag != 0 )
                break;
        }

        // An empty events array leaves the key out of the record.
        if ( events.length() > 0 )
            record.put( eventsKey, events );
    }
}
