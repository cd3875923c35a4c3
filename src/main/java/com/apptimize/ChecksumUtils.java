/*
 * hashOf sums element string hashes; update feeds such an int into a checksum as four bytes.
 */
package com.apptimize;

import java.util.Set;
import java.util.zip.Checksum;

/**
 * Order-independent hashes of sets, folded into checksums compared between processes.
 */
final class ChecksumUtils {
    private ChecksumUtils() {
    }

    static int hashOf(Set<?> set) {
        int hash = 0;
        for (Object item : set) {
            // Addition commutes, so iteration order does not matter; overflow wraps silently, and
            // a null element hashes as the string "null".
            hash += String.valueOf(item).hashCode();
        }
        return hash;
    }

    static void update(Checksum checksum, int hash) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Checksum.update(int) uses the low byte, so shifts 24, 16, 8, 0 feed 0x01020304 as
            // the bytes 1, 2, 3, 4.
            checksum.update(hash >>> shift);
        }
    }
}
