/*
 * Converts text to and from gzip-compressed UTF-8 bytes, and also to a single-line Base64 string
 * of those bytes.
 */
package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class PayloadCodec {
    private PayloadCodec() {
    }

    static byte[] encode(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream finishes it and writes its trailer; reading the bytes before
        // this call would give an incomplete stream.
        zip.close();
        return out.toByteArray();
    }

    static String decode(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time until the end of the stream; data that is not gzip makes the
        // constructor or a read throw IOException.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String convert(String value) {
        try {
            return Base64.encodeToString(encode(value), Base64.NO_WRAP);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers of convert have nothing to
            // catch.
            throw new IllegalStateException(e);
        }
    }
}
