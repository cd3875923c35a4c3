/*
 * Checked exception with no message or cause.
 */
package com.apptimize;

class ViewAccessException extends Exception {
    ViewAccessException() {
    }
}
