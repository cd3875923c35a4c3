/*
 * Orders threads by the comparable id that ThreadIds.idOf returns for each of them.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    ThreadIdComparator() {
    }

    @Override
    public int compare(Thread o1, Thread o2) {
        return ThreadIds.idOf(o1).compareTo(ThreadIds.idOf(o2));
    }
}
