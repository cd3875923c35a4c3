/*
 * Two choices for whether failures are passed on or ignored.
 */
package com.apptimize;

enum FailurePolicy {
    IGNORE_FAILURES, REPORT_FAILURES
}
