/*
 * An event filter that lets every event, instant update record and custom event through, since
 * each accept overload returns true without checking its argument.
 */
package com.apptimize;

final class AcceptAllFilter extends EventFilter {
    AcceptAllFilter(FilterContext context) {
        super(context);
    }

    @Override
    public boolean accept(EventInfo event) {
        return true;
    }

    @Override
    public boolean accept(InstantUpdateRecord update) {
        return true;
    }

    @Override
    public boolean accept(CustomEvent e) {
        return true;
    }
}
