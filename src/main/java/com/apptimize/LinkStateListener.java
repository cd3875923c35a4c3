/*
 * Maps link state onto the reporter: enabling the link turns the reporter inactive, and disabling
 * the link turns it active.
 */
package com.apptimize;

final class LinkStateListener implements MessageHandler.StateListener {
    private final EventReporter reporter;

    LinkStateListener(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onEnabled() {
        reporter.setActive(false);
    }

    @Override
    public void onDisabled() {
        reporter.setActive(true);
    }
}
