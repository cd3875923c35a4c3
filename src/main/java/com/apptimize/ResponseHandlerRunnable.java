/*
 * Processes a configuration response from the server. An interceptor, if set, sees the response
 * first and can end the request early. Otherwise the JSON is parsed into ExperimentData and
 * passed, with the URL hash and one response header, to the store's update along with a callback
 * tied to this runnable. Parse or config failures are logged as warnings and finish the request
 * with false.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlerRunnable extends BaseRunnable {
  final JSONObject response;
  final HttpURLConnection httpURLConnection;
  final String urlsHash;
  final ConfigManager outer;
  private static final String[] strings;

  static {
    // Index use in run: 0 is the debug message, 1 the config warning, 2 the header name and 3 the
    // JSON warning.
    strings = new String[] { decode(""), decode(""), decode(""), decode("") };
  }

  // XOR-decodes a hidden string literal
  private static String decode(final String value) {
    // The mask depends on the index modulo 5; for example, index 3 uses 47 and index 4 uses 96.
    final char[] chars = value.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 102;
          break;
        case 1:
          mask = 92;
          break;
        case 2:
          mask = 88;
          break;
        case 3:
          mask = 47;
          break;
        default:
          mask = 96;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    return new String(chars).intern();
  }

  @Override
  public void run() {
    try {
      if (this.outer.interceptor != null) {
        this.outer.interceptor.onResponse(this.response);
        // A handled response skips parsing and storage entirely.
        if (this.outer.interceptor.isHandled()) {
          this.outer.finishRequest(false);
          return;
        }
      }
      final ExperimentData experimentData = ExperimentData.fromJson(this.response, this.outer.appContext);
      // HttpURLConnection.getHeaderField returns null when the header is absent, and that value is
      // passed to update unchanged.
      final String headerField = this.httpURLConnection.getHeaderField(strings[2]);
      Log2.debug(ConfigManager.TAG, strings[0]);
      // This path does not call finishRequest itself; UpdateCallback is given this runnable
      // instead.
      this.outer.store.update(experimentData, this.urlsHash, headerField, new UpdateCallback(this));
    }
    catch (JSONException ex) {
      Log2.warn(ConfigManager.TAG, strings[3], ex);
      this.outer.finishRequest(false);
    }
    catch (ConfigException ex2) {
      Log2.warn(ConfigManager.TAG, strings[1], ex2);
      this.outer.finishRequest(false);
    }
  }

  ResponseHandlerRunnable(final ConfigManager outer, final JSONObject response, final HttpURLConnection httpURLConnection, final String urlsHash) {
    this.outer = outer;
    this.response = response;
    this.httpURLConnection = httpURLConnection;
    this.urlsHash = urlsHash;
  }
}
