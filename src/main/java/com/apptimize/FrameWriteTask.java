/*
 * Runnable that writes one byte frame to the connection's socket and flushes it, holding the
 * connection lock so writes made under that lock do not interleave. With no open socket the frame
 * is dropped, and I/O and runtime failures go to the connection listener's onError instead of
 * propagating.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends BaseRunnable {

    final byte[] frame;

    final ConnectionService connection;

    FrameWriteTask(ConnectionService connection, byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (connection.lock) {
                if (connection.socket == null) {
                    return;
                }

                OutputStream outputStream = connection.socket.getOutputStream();

                outputStream.write(frame);

                outputStream.flush();
            }
        } catch (IOException e) {
            connection.listener.onError(e);
        } catch (RuntimeException e1) {
            connection.listener.onError(e1);
        }
    }
}
