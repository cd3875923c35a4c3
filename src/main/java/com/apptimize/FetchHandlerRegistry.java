/*
 * Fans one enabled or disabled state out to many listeners and forwards only real transitions. All
 * three methods synchronize on the registry.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Passes "this process may fetch and keep the developer link" on to its handlers; starts disabled.
final class FetchHandlerRegistry implements MessageHandler.StateListener {
    private final List<MessageHandler.StateListener> handlers = new CopyOnWriteArrayList<>();
    private boolean enabled;

    synchronized void register(MessageHandler.StateListener handler) {
        handlers.add(handler);
        // A new handler is always told disabled first and then enabled if the registry is enabled,
        // so it starts in step with the others.
        handler.onDisabled();
        if (enabled) {
            handler.onEnabled();
        }
    }

    @Override
    public synchronized void onEnabled() {
        // Repeated calls are dropped, so enables and disables reach each handler in alternation.
        if (enabled) {
            return;
        }
        enabled = true;
        for (MessageHandler.StateListener handler : handlers) {
            handler.onEnabled();
        }
    }

    @Override
    public synchronized void onDisabled() {
        if (!enabled) {
            return;
        }
        enabled = false;
        for (MessageHandler.StateListener handler : handlers) {
            handler.onDisabled();
        }
    }
}
