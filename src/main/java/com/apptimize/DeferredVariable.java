package com.apptimize;

/**
 * The variable declared in app code that a server variable resolves to.
 */
interface DeferredVariable {
}
