/*
 * Holds a volatile input-blocked flag; enableUserInput clears it, and the change is visible to all
 * threads.
 */
package com.apptimize;

final class UserInputControl {
    static volatile boolean inputBlocked;

    private UserInputControl() {
    }

    static void enableUserInput() {
        inputBlocked = false;
    }
}
