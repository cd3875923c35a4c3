/*
 * The two environments a caller can choose: DEFAULT or ALTERNATE.
 */
package com.apptimize;

enum Environment {
    DEFAULT,
    ALTERNATE
}
