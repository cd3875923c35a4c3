/*
 * Hands out a new request factory, bound to this transport, on every call.
 */
package com.apptimize;

final class HttpTransport {
    ConnectionFactory connectionFactory() {
        return new RequestFactory(this);
    }
}
