/*
 * Computes a CRC32 over the tags in sorted key and value order, so the insertion order of maps and
 * sets never changes the result.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

final class TagChecksum {
    private TagChecksum() {
    }

    static long compute(Map<String, Set<String>> tags) {
        CRC32 checksum = new CRC32();
        for (Map.Entry<String, Set<String>> entry : new TreeMap<>(tags).entrySet()) {
            update(checksum, entry.getKey());
            for (String value : new TreeSet<>(entry.getValue())) {
                update(checksum, value);
            }
            // Byte 1 ends every string and byte 0 ends each key's group. For example, {"a":["b"]}
            // feeds a,1,b,1,0 while {"ab":[]} feeds a,b,1,0.
            checksum.update(0);
        }
        return checksum.getValue();
    }

    private static void update(CRC32 checksum, String value) {
        checksum.update(value.getBytes(StandardCharsets.UTF_8));
        checksum.update(1);
    }
}
