/*
 * Plain enum of value kinds; no constant carries data or behavior.
 */
package com.apptimize;

enum ValueType {
    VALUE, LIST, SET, COMPOUND, ATTRIBUTE, INVALID
}
