package com.apptimize;

final class AcceptAllEventFilter extends EventFilter {
    AcceptAllEventFilter(FilterContext context) {
        super(context);
    }

    @Override
    public boolean accept(EventInfo event) {
        return true;
    }

    @Override
    public boolean accept(InstantUpdateRecord e) {
        return true;
    }

    @Override
    public boolean accept(CustomEvent e) {
        return true;
    }
}
