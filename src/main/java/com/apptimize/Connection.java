package com.apptimize;

interface Connection {
    void open();

    void close();

    void send(byte[] payload);
}
