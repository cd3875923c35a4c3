/*
 * Resets configuration: it logs a fixed debug message, clears the manager's stored data and then
 * reloads. The message is built once, at class load, by decode.
 */
package com.apptimize;

class ResetRunnable extends BaseRunnable
{
    private static final String logMessage;
    final ConfigManager manager;
    
    static {
        logMessage = decode("");
    }

    // XOR-decodes a hidden string literal
    private static String decode(final String value) {
        // Each character is XORed with one of five masks chosen by its index modulo 5; for index 6
        // the remainder is 1, so mask 30 applies. Applying the same mask twice gives back the
        // input, and the result is interned so equal strings share one instance.
        final char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 30;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
    
    ResetRunnable(final ConfigManager manager) {
        this.manager = manager;
    }
    
    @Override
    public void run() {
        Log2.debug(ConfigManager.TAG, ResetRunnable.logMessage);
        // Clearing comes first, so reload runs only after the stored data is gone.
        this.manager.store.clear();
        this.manager.reload();
    }
}
