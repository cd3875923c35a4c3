/*
 * Supplies ConnectionService instances as this package's ConnectionFactory, holding the
 * HttpTransport given at construction in the parent field.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class RequestFactory implements ConnectionFactory {
    final HttpTransport parent;

    RequestFactory(HttpTransport parent) {
        this.parent = parent;
    }

    @Override
    public Connection createRequest(URI baseUri, SocketListener listener, List<Pair<String , String>> headers) {
        return new ConnectionService(baseUri, listener, headers);
    }
}
