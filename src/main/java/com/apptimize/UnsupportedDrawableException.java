package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Thrown for a {@link Drawable} that is not supported.
 */
public class UnsupportedDrawableException extends SdkException {
    private static final String PREFIX;

    // Decodes the obfuscated message prefix
    static {
        char[] buffer = "".toCharArray();
        int limit = buffer.length;
        int pos = 0;
        int mode;
        if (limit == 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        while (true) {
            if (mode == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 52;
                            break;
                        case 1:
                            key = 119;
                            break;
                        case 2:
                            key = 105;
                            break;
                        case 3:
                            key = 91;
                            break;
                        default:
                            key = 61;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                mode = 1;
                continue;
            }
            if (limit <= pos) {
                break;
            }
            mode = 0;
        }
        PREFIX = new String(buffer).intern();
    }

    public UnsupportedDrawableException(Drawable drawable) {
        super(PREFIX + drawable);
    }
}
