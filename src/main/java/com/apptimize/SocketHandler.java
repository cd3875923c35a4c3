/*
 * Adapts socket callbacks to a RealtimeClient. Open and message events pass straight through, and
 * both error forms end in a reconnect request.
 */
package com.apptimize;

final class SocketHandler implements SocketListener {
    private final RealtimeClient client;

    SocketHandler(RealtimeClient client, ConstructorAccessMarker marker) {
        this.client = client;
    }

    @Override
    public void onOpen() {
        client.onOpened();
    }

    @Override
    public void onTextMessage(String text) {
        client.onTextMessage(text);
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        client.onBinaryMessage(data);
    }

    @Override
    public void onError(int code, String reason) {
        // A coded error only schedules a reconnect with its reason. Unlike the exception form, it
        // is not reported through onError.
        client.scheduleReconnect(reason);
    }

    @Override
    public void onError(Exception cause) {
        client.onError(cause);
        client.scheduleReconnect(cause.getMessage());
    }
}
