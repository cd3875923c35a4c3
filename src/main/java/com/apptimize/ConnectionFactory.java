package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

interface ConnectionFactory {
    Connection createRequest(URI baseUri, SocketListener listener, List<Pair<String, String>> headers);
}
