/*
 * Builds a POTA spot as a JSON body from a Request and sends it with one HTTP POST, turning any
 * non-2xx reply into an IOException. post validates the request, renders it through payload,
 * writes the bytes, then reads the reply through readBounded and releases the connection however
 * the call ends. Request normalizes its fields when it is built, so validation and the JSON both
 * see trimmed, null-free values.
 */
package app.belleto.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import unnamed.ServerRedirect;

final class PotaSpotPoster {
  static final String ENDPOINT = "https://api.pota.app/spot";

  private static final int CONNECT_TIMEOUT_MS = 8_000;
  private static final int READ_TIMEOUT_MS = 12_000;
  /**
   * Cap on reply bytes accepted by readBounded: 256 * 1024 = 262,144 bytes.
   */
  private static final int MAX_RESPONSE_BYTES = 256 * 1024;

  private final String endpoint;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;

  PotaSpotPoster() {
    this(ENDPOINT, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
  }

  /**
   * Timeouts are in milliseconds and go straight to the connection; the no-argument constructor
   * supplies 8 s to connect and 12 s to read.
   */
  PotaSpotPoster(String endpoint, int connectTimeoutMillis, int readTimeoutMillis) {
    this.endpoint = endpoint;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
  }

  void post(Request request) throws Exception {
    validate(request);
    final byte[] body = payload(request).getBytes(StandardCharsets.UTF_8);
    final HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(endpoint)).openConnection();
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Fixed-length streaming sends a Content-Length equal to the UTF-8 body size instead of
    // buffering or chunking the body.
    connection.setFixedLengthStreamingMode(body.length);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("User-Agent", "BelleTo Android");
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      final int status = connection.getResponseCode();
      // A 2xx status reads the normal stream and any other status reads the error stream, which
      // may be null when the server sent no body; that case gives an empty message.
      final InputStream rawResponse = status >= 200 && status < 300
          ? connection.getInputStream()
          : connection.getErrorStream();
      final String response = rawResponse == null ? "" : readBounded(rawResponse);
      if (status < 200 || status >= 300) {
        // The message carries the status and, when there is one, the reply collapsed to at most
        // 160 characters by compact.
        throw new IOException("POTA spot HTTP " + status
            + (response.isEmpty() ? "" : ": " + compact(response)));
      }
    } finally {
      // Runs on success and on every exception, so the connection is released even when the write
      // or the read fails.
      connection.disconnect();
    }
  }

  /**
   * Validates again because it can be called without post. The same callsign fills both activator
   * and spotter, frequency is sent as a kilohertz string, and source is always Web.
   */
  static String payload(Request request) throws Exception {
    validate(request);
    return "{\"activator\":" + jsonString(request.callsign)
        + ",\"spotter\":" + jsonString(request.callsign)
        + ",\"frequency\":" + jsonString(frequencyKhz(request.frequencyHz))
        + ",\"reference\":" + jsonString(request.reference)
        + ",\"mode\":" + jsonString(request.mode)
        + ",\"source\":\"Web\",\"comments\":" + jsonString(request.comments)
        + "}";
  }

  /**
   * Converts hertz to kilohertz with three decimals in US format, then drops trailing zeros and a
   * bare point: 14,074,000 Hz gives 14074.000 and then 14074, and 7,074,500 Hz gives 7074.5.
   */
  static String frequencyKhz(long frequencyHz) {
    String value = String.format(Locale.US, "%.3f", frequencyHz / 1_000.0d);
    while (value.contains(".") && value.endsWith("0")) {
      value = value.substring(0, value.length() - 1);
    }
    if (value.endsWith(".")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  /**
   * Request has already replaced null text fields with empty strings, so isEmpty is enough here; a
   * null request fails with the callsign message.
   */
  private static void validate(Request request) {
    if (request == null || request.callsign.isEmpty()) {
      throw new IllegalArgumentException("Station callsign is required for POTA spotting.");
    }
    if (request.reference.isEmpty()) {
      throw new IllegalArgumentException("POTA reference is required for spotting.");
    }
    if (request.frequencyHz <= 0) {
      throw new IllegalArgumentException("Radio frequency is required for POTA spotting.");
    }
    if (request.mode.isEmpty()) {
      throw new IllegalArgumentException("Digital mode is required for POTA spotting.");
    }
  }

  private static String readBounded(InputStream raw) throws IOException {
    try (BufferedInputStream input = new BufferedInputStream(raw)) {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final byte[] buffer = new byte[4096];
      int total = 0;
      // Reads to end of stream and checks the total before each write, so a reply of exactly the
      // cap is accepted and one byte more throws.
      for (int count; (count = input.read(buffer)) >= 0;) {
        if (count == 0) continue;
        total += count;
        if (total > MAX_RESPONSE_BYTES) {
          throw new IOException("POTA spot response exceeded " + MAX_RESPONSE_BYTES + " bytes.");
        }
        output.write(buffer, 0, count);
      }
      return output.toString("UTF-8");
    }
  }

  private static String compact(String value) {
    // Runs of whitespace become one space before the text is cut to 160 characters.
    final String collapsed = value == null ? "" : value.replaceAll("\\s+", " ").trim();
    return collapsed.length() <= 160 ? collapsed : collapsed.substring(0, 160);
  }

  private static String jsonString(String value) {
    final StringBuilder escaped = new StringBuilder("\"");
    final String text = value == null ? "" : value;
    for (int index = 0; index < text.length(); index++) {
      final char character = text.charAt(index);
      switch (character) {
        case '"' -> escaped.append("\\\"");
        case '\\' -> escaped.append("\\\\");
        case '\b' -> escaped.append("\\b");
        case '\f' -> escaped.append("\\f");
        case '\n' -> escaped.append("\\n");
        case '\r' -> escaped.append("\\r");
        case '\t' -> escaped.append("\\t");
        default -> {
          if (character < 0x20) {
            escaped.append(String.format(Locale.US, "\\u%04x", (int) character));
          } else {
            escaped.append(character);
          }
        }
      }
    }
    return escaped.append('"').toString();
  }

  /**
   * Used by Request so callsign, reference and mode are always stored trimmed and uppercased.
   */
  private static String clean(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.US);
  }

  static final class Request {
    final String callsign;
    final long frequencyHz;
    final String reference;
    final String mode;
    final String comments;

    /**
     * Comments are trimmed but keep their case, unlike the other text fields.
     */
    Request(String callsign, long frequencyHz, String reference, String mode, String comments) {
      this.callsign = clean(callsign);
      this.frequencyHz = frequencyHz;
      this.reference = clean(reference);
      this.mode = clean(mode);
      this.comments = comments == null ? "" : comments.trim();
    }

    /**
     * Joins the spot-defining fields with '|' and leaves out comments, so two requests that differ
     * only in comment text give the same value.
     */
    String signature() {
      return callsign + '|' + reference + '|' + frequencyHz + '|' + mode;
    }
  }
}
