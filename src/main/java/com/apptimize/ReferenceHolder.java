/*
 * A mutable box that holds one untyped reference, which code sets and reads directly.
 */
package com.apptimize;

class ReferenceHolder {
    Object reference;
}
