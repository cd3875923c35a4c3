/*
 * A TimerTask that calls reopen on the RealtimeClient it was given each time its timer runs it.
 */
package com.apptimize;

import java.util.TimerTask;

final class ReconnectTask extends TimerTask {
    private final RealtimeClient client;

    ReconnectTask(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.reopen();
    }
}
