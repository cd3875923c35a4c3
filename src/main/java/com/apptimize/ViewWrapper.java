package com.apptimize;

/**
 * Marker for property values that wrap a view; like drawables, they are only supported through the asset cache.
 */
interface ViewWrapper {
}
