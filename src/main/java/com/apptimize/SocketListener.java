/*
 * Callbacks for a socket opening, text and binary messages, and errors given either by code or by
 * exception.
 */
package com.apptimize;

interface SocketListener {
    void onOpen();

    void onTextMessage(String text);

    void onBinaryMessage(byte[] data);

    void onError(int code, String reason);

    void onError(Exception cause);
}
