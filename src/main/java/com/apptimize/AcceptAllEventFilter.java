package com.apptimize;

final class AcceptAllEventFilter extends EventFilter {
    AcceptAllEventFilter(FilterContext context) {
        super(context);
    }

    @Override
    public boolean accept(TrackedEvent event) {
        return true;
    }

    @Override
    public boolean accept(DataEvent e) {
        return true;
    }

    @Override
    public boolean accept(CustomEvent e) {
        return true;
    }
}
