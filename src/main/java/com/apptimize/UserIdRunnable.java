/*
 * Sets the user id on the event upload queue once the environment is ready, and otherwise defers
 * the call with the id under a fixed key computed at class load by decode.
 */
package com.apptimize;

class UserIdRunnable extends BaseRunnable
{
    private static final String key;
    final String userId;
    final EventUploadQueue queue;
    
    static {
        key = decode("");
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(final String value) {
        // Uses the same five-step mask cycle by index modulo 5 as the other decoders, with its own
        // values; index 8 leaves remainder 3 and uses mask 124.
        final char[] chars = value.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    UserIdRunnable(final EventUploadQueue queue, final String userId) {
        this.queue = queue;
        this.userId = userId;
    }
    
    @Override
    public void run() {
        // With a ready environment, ensureHandlerThread is called before updateUserId. At
        // RuntimeFlags.level zero the method returns; any other level also defers the id below.
        if (this.queue.tracker.env.getState().isReady()) {
            this.queue.ensureHandlerThread();
            this.queue.updateUserId(this.userId);
            if (RuntimeFlags.level == 0) {
                return;
            }
        }
        // Reached when the environment is not ready, or after the update when RuntimeFlags.level
        // is nonzero; the id is recorded together with the key.
        this.queue.tracker.deferredCalls.defer(UserIdRunnable.key, this.userId);
    }
}
