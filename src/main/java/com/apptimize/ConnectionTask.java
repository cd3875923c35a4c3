/*
 * Runnable that opens the connection service's connection and turns each kind of failure into a
 * log entry and an error callback on the service listener. Refused connections, socket errors, end
 * of stream and SSL failures each report code 0 with a message taken from a string table that is
 * built once at class load. Any other exception goes to the listener's exception overload. A
 * runtime exception thrown by the logging or by the listener itself is caught by the outer block
 * and only logged, so run itself does not throw.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionTask extends BaseRunnable {
    private static final String[] offsetStrings;
    final ConnectionService service;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        // The table holds one decoded entry for each encoded string, at the same position, and run
        // reads entries by fixed index.
        offsetStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            offsetStrings[index] = decode(encoded[index]);
        }
    }

    ConnectionTask(ConnectionService connectionService) {
        this.service = connectionService;
    }

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            try {
                this.service.connect();
            } catch (ConnectException e) {
                this.service.listener.onError(0, offsetStrings[5]);
            } catch (SocketException e) {
                Log2.warn(ConnectionService.TAG, offsetStrings[2], e);
                this.service.listener.onError(0, offsetStrings[1]);
            } catch (EOFException e) {
                Log2.debug(ConnectionService.TAG, offsetStrings[8]);
                this.service.listener.onError(0, offsetStrings[4]);
            } catch (SSLException e) {
                Log2.warn(ConnectionService.TAG, offsetStrings[0], e);
                this.service.listener.onError(0, offsetStrings[3]);
            } catch (Exception e) {
                // This clause also catches runtime exceptions thrown by connect, so the outer
                // catch only sees failures raised inside these handlers.
                Log2.warn(ConnectionService.TAG, offsetStrings[7], e);
                this.service.listener.onError(e);
            }
        } catch (RuntimeException e) {
            Log2.error(ConnectionService.TAG, offsetStrings[6], e);
        }
    }
}
