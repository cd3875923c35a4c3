/*
 * Adds one event entry to the upload queue when the environment is ready, and otherwise passes the
 * entry and its upload policy to the tracker's deferred calls under a fixed key. The key is
 * computed once, at class load, by the decode method.
 */
package com.apptimize;

class EntryAddRunnable extends BaseRunnable
{
    private static final String key;
    final EventBuilder<?, ?> entryToAdd;
    final UploadPolicy policy;
    final EventUploadQueue queue;

    static {
        // Set once at class load; run uses it to name the deferred call it records.
        key = decode("");
    }

    // XOR-decodes a hidden string literal
    private static String decode(final String value) {
        // Each character is XORed with a mask chosen by its index modulo 5, so the five masks
        // repeat in a cycle; for example, index 7 leaves remainder 2 and uses mask 16.
        final char[] chars = value.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    EntryAddRunnable(final EventUploadQueue queue, final EventBuilder<?, ?> entryToAdd, final UploadPolicy policy) {
        this.queue = queue;
        this.entryToAdd = entryToAdd;
        this.policy = policy;
    }
    
    @Override
    public void run() {
        // When ready, ensureHandlerThread is called before recordEvent. At RuntimeFlags.level zero
        // the method returns here; any other level falls through and also defers the entry.
        if (this.queue.tracker.env.getState().isReady()) {
            this.queue.ensureHandlerThread();
            this.queue.recordEvent(this.entryToAdd, this.policy);
            if (RuntimeFlags.level == 0) {
                return;
            }
        }
        // Reached when the environment is not ready, or after recording when RuntimeFlags.level is
        // nonzero.
        this.queue.tracker.deferredCalls.defer(EntryAddRunnable.key, this.entryToAdd, this.policy);
    }
}
