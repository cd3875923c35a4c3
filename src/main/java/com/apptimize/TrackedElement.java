package com.apptimize;

/**
 * Marker for elements walked by a {@link ViewStateStack}.
 */
interface TrackedElement {
}
