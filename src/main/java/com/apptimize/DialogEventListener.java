/*
 * A listener interface with one callback that takes an InvocationEvent.
 */
package com.apptimize;

interface DialogEventListener {
    void onEvent(InvocationEvent event);
}
