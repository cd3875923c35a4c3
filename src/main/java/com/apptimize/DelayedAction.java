/*
 * An abstract action with one method, perform, that subclasses implement.
 */
package com.apptimize;

abstract class DelayedAction {
    abstract void perform();
}
