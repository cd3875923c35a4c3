/*
 * Names the executors a task can target; LISTENERS is the only one.
 */
package com.apptimize;

/**
 * Selects the platform executor a task runs on.
 */
enum ExecutorType {
    LISTENERS
}
