/*
 * Watches the default network through the connectivity service and forwards its available and lost
 * events to one listener, which can be replaced at any time. start registers a single callback and
 * returns early if one is already registered. stop unregisters the callback and clears it, so
 * start can register again later.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

class NetworkMonitor {
    private final ConnectivityManager connectivity;
    private NetworkListener listener;
    private ConnectivityManager.NetworkCallback callback;

    NetworkMonitor(Context context) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    synchronized void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    synchronized void start() {
        if (callback != null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListener(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListener(false);
            }
        };
        connectivity.registerDefaultNetworkCallback(callback);
        // Reports an already active network right away, and the registered callback can report the
        // same network too, so the listener may receive onAvailable more than once.
        if (connectivity.getActiveNetwork() != null) {
            notifyListener(true);
        }
    }

    synchronized void stop() {
        if (callback != null) {
            connectivity.unregisterNetworkCallback(callback);
            callback = null;
        }
    }

    private void notifyListener(boolean available) {
        // The listener is read under the lock but called outside it, so the listener runs without
        // holding this monitor.
        NetworkListener current;
        synchronized (this) {
            current = listener;
        }
        if (current == null) {
            return;
        }
        if (available) {
            current.onAvailable();
        } else {
            current.onLost();
        }
    }
}
