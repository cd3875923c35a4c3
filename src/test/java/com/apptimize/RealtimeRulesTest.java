/*
 * Checks two helpers of the realtime link. The status-line parser must reject a line with no code,
 * a code containing a letter, or no space after the code. The bounded queue must keep only its
 * newest items.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealtimeRulesTest {
    @Test
    public void badStatusLinesAreRejected() {
        for (String line : Arrays.asList("HTTP/1.1", "HTTP/1.1 1O1 Switching Protocols", "HTTP/1.1 101Switching")) {
            try {
                StatusLine.parse(line);
                fail(line);
            } catch (ProtocolException expected) {
                // rejected
            }
        }
    }

    @Test
    public void pendingQueueKeepsTheLatestTenOnce() {
        BoundedQueue<Integer> queue = new BoundedQueue<>(10);
        for (int i = 0; i < 12; i++) {
            queue.add(i);
        }
        // Adding 0 to 11 to a queue of 10 drops 0 and 1; reading the items empties the queue, so a
        // second read returns nothing.
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), queue.getItems());
        assertEquals(0, queue.getItems().size());
    }
}
