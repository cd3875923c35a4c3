package com.apptimize;

class ResetRunnable extends BaseRunnable
{
    private static final String logMessage;
    final ConfigManager outer;
    
    static {
        logMessage = decode("");
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(final String value) {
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
    
    ResetRunnable(final ConfigManager outer) {
        this.outer = outer;
    }
    
    @Override
    public void run() {
        Log2.debug(ConfigManager.TAG, ResetRunnable.logMessage);
        this.outer.store.clear();
        this.outer.reload();
    }
}
