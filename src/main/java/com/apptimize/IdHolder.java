/*
 * Anything that exposes a boxed id, which the type allows to be null.
 */
package com.apptimize;

interface IdHolder {
    Long getId();
}
