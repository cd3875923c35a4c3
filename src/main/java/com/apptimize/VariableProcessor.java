package com.apptimize;

/**
 * Helper a variable holds to process its values.
 */
interface VariableProcessor {
}
