package com.apptimize;

/**
 * Superclass for internally thrown SDK errors.
 */
public class SdkException extends Exception {
    public SdkException(String detailMessage) {
        super(detailMessage);
    }
}
