package com.apptimize;

/**
 * The native form of a JSON null property value.
 */
public class JsonValue {
}
