/*
 * Runnable that closes the connection service's current stream, if there is one, and then clears
 * the service's reference to it. If closing fails, whether with an IOException or a runtime
 * exception, the failure is logged with a message from a string table built once at class load.
 * The failure is also passed to the service listener's error callback.
 */
package com.apptimize;

import java.io.IOException;

class StreamCloseTask extends BaseRunnable {
    private static final String[] offsetStrings;
    final ConnectionService service;

    static {
        String[] encoded = {"", ""};
        offsetStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            offsetStrings[index] = decode(encoded[index]);
        }
    }

    StreamCloseTask(ConnectionService connectionService) {
        this.service = connectionService;
    }

    // Each character is XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // With no stream open, run does nothing and reports nothing.
        if (this.service.stream != null) {
            try {
                this.service.stream.close();
                // Cleared only after close returns normally. If close throws, the service still
                // holds the stream, so a later run tries to close the same stream again.
                this.service.stream = null;
            } catch (IOException e) {
                Log2.warn(ConnectionService.TAG, offsetStrings[0], e);
                this.service.listener.onError(e);
            } catch (RuntimeException e) {
                Log2.warn(ConnectionService.TAG, offsetStrings[1], e);
                this.service.listener.onError(e);
            }
        }
    }
}
