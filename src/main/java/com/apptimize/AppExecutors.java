/*
 * Gives the shared background executor a second name; the private constructor stops the class from
 * being instantiated.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

final class AppExecutors {
    static final ExecutorService background = Executors.backgroundExecutor;

    private AppExecutors() {
    }
}
