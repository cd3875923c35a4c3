/*
 * Thread-safe FIFO that keeps only the newest items: both methods lock the instance, adding drops
 * the oldest item when full, and getItems drains everything in arrival order.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // Example with capacity 3 holding a, b, c: adding d drops a, leaving b, c, d. Capacity
        // must be positive, since at 0 removeFirst runs on an empty deque and throws.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> getItems() {
        List<T> taken = new ArrayList<>(items);
        items.clear();
        return taken;
    }
}
