/*
 * Subscribes to PSK Reporter spots for one callsign and digital mode over MQTT 3.1.1 on a TLS
 * socket, with its own packet encoder and decoder. start launches a worker thread that connects,
 * subscribes and then loops reading packets, turning each PUBLISH body into a PskReporterSpot for
 * the listener. The running flag, the socket and the thread field are shared between that worker
 * and stop. Each run ends with onClosed, preceded by onError only when it failed while still
 * running.
 */
package app.belleto.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class PskReporterMqttClient {
  interface Listener {
    void onConnected(String topic);

    void onSpot(PskReporterSpot spot);

    void onError(String message);

    void onClosed();
  }

  private static final String HOST = "mqtt.pskreporter.info";
  private static final int PORT = 1884;
  /**
   * The short read timeout wakes the loop about once a second to check running and the keepalive.
   */
  private static final int SOCKET_TIMEOUT_MS = 1_000;
  /**
   * Keepalive announced in CONNECT; the loop pings at half of it, every 15 s.
   */
  private static final int KEEPALIVE_SECONDS = 30;
  /**
   * Largest remaining length readRemaining accepts: 65,536 bytes.
   */
  private static final int MAX_PACKET_BYTES = 64 * 1024;

  private final String callsign;
  private final DigitalMode mode;
  private final Listener listener;
  private final AtomicBoolean running = new AtomicBoolean();
  private volatile SSLSocket socket;
  private Thread thread;

  PskReporterMqttClient(String callsign, DigitalMode mode, Listener listener) {
    // Normalized so the topic filter and the spot fallbacks use one callsign form.
    this.callsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
    this.mode = mode == null ? DigitalMode.FT8 : mode;
    this.listener = listener;
  }

  synchronized void start() {
    // A second start while already running does nothing.
    if (!running.compareAndSet(false, true)) return;
    thread = new Thread(this::run, "pskreporter-mqtt");
    thread.start();
  }

  /**
   * From another thread it interrupts the worker and closes the socket on a separate thread, so
   * the caller does not wait on TLS shutdown; from the worker itself it closes inline.
   */
  void stop() {
    running.set(false);
    final Thread current = thread;
    if (current != null && current != Thread.currentThread()) {
      current.interrupt();
      new Thread(this::closeSocket, "pskreporter-mqtt-close").start();
    } else {
      closeSocket();
    }
  }

  private void run() {
    // Levels are: any first level, the mode label, the callsign, then anything below it; + and #
    // are MQTT wildcards.
    final String filter = "pskr/filter/v2/+/" + mode.label + "/" + callsign + "/#";
    try {
      final SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(HOST, PORT);
      socket = sslSocket;
      sslSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
      sslSocket.startHandshake();
      // A raw SSLSocket handshake does not check the host name, so the session is verified against
      // HOST with the default HTTPS verifier.
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, sslSocket.getSession())) {
        throw new IOException("MQTT certificate does not match host");
      }
      final InputStream input = sslSocket.getInputStream();
      final OutputStream output = sslSocket.getOutputStream();
      writeConnect(output);
      readConnAck(input);
      writeSubscribe(output, filter);
      if (listener != null) listener.onConnected(filter);
      loop(input, output);
    } catch (Exception ex) {
      // Exceptions caused by stop closing the socket arrive after running is cleared and are not
      // reported.
      if (running.get() && listener != null) {
        listener.onError(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
      }
    } finally {
      // Every run ends here and onClosed fires once. Running is cleared and the socket is closed
      // only when no newer run has started.
      synchronized (this) {
        if (thread == Thread.currentThread()) {
          running.set(false);
          closeSocket();
        }
      }
      if (listener != null) listener.onClosed();
    }
  }

  private void loop(InputStream input, OutputStream output) throws IOException {
    // The first ping is due 15 s after subscribing.
    long nextPing = System.currentTimeMillis() + KEEPALIVE_SECONDS * 500L;
    while (running.get()) {
      final long now = System.currentTimeMillis();
      if (now >= nextPing) {
        writePacket(output, 0xC0, new byte[0]);
        nextPing = now + KEEPALIVE_SECONDS * 500L;
      }
      try {
        final int header = input.read();
        // An interrupt from stop ends the loop without an error, even if a byte was just read.
        if (Thread.currentThread().isInterrupted()) return;
        if (header < 0) throw new EOFException("MQTT stream closed");
        final byte[] packet = readRemaining(input);
        final int type = (header >> 4) & 0x0f;
        // Type 3 is PUBLISH and type 13 is PINGRESP, which pushes the next ping back; every other
        // packet, SUBACK included, is read and dropped.
        if (type == 3) {
          handlePublish(header, packet);
        } else if (type == 13) {
          nextPing = System.currentTimeMillis() + KEEPALIVE_SECONDS * 500L;
        }
      } catch (SocketTimeoutException continuePolling) {
        // Read timeouts only wake the loop for keepalive checks.
      }
    }
  }

  private void handlePublish(int header, byte[] packet) {
    try {
      if (packet.length < 2) return;
      // The topic is prefixed by its two-byte big-endian length, and QoS 1 or 2 adds a two-byte
      // packet id before the payload; an offset past the end drops the record.
      final int topicLength = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
      int offset = 2 + topicLength;
      final int qos = (header >> 1) & 0x03;
      if (qos > 0) offset += 2;
      if (offset < 0 || offset > packet.length) return;
      final String body = new String(
          packet, offset, packet.length - offset, StandardCharsets.UTF_8);
      final PskReporterSpot spot = spotFromJson(body);
      if (spot != null && listener != null) listener.onSpot(spot);
    } catch (Exception ignored) {
      // Ignore malformed records.
    }
  }

  private PskReporterSpot spotFromJson(String body) throws Exception {
    final JSONObject object = new JSONObject(body);
    // Missing fields fall back: sender to the subscribed callsign, mode to its label, time to
    // t_tx, then t, then now in seconds. A record with no receiver or locator gives null and is
    // skipped.
    final String sender = clean(object.optString("sc", callsign));
    final String receiver = clean(object.optString("rc", ""));
    final String locator = clean(object.optString("rl", ""));
    final String rowMode = clean(object.optString("md", mode.label));
    final long frequency = object.optLong("f", 0L);
    final long flowStart = object.optLong("t_tx", object.optLong("t", System.currentTimeMillis() / 1000L));
    final Integer snr = object.has("rp") ? object.optInt("rp") : null;
    if (receiver.isEmpty() || locator.isEmpty()) return null;
    return new PskReporterSpot(receiver, locator, sender, frequency, flowStart, rowMode, snr);
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.US);
  }

  private void writeConnect(OutputStream output) throws IOException {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(body);
    writeUtf(data, "MQTT");
    // Protocol level 4 is MQTT 3.1.1, and flag 0x02 asks for a clean session with no will, user
    // name or password.
    data.writeByte(4);
    data.writeByte(0x02);
    data.writeShort(KEEPALIVE_SECONDS);
    // The client id varies per connection, taken from the nano clock in hex.
    writeUtf(data, "BelleTo-" + Long.toHexString(System.nanoTime()));
    writePacket(output, 0x10, body.toByteArray());
  }

  private void readConnAck(InputStream input) throws IOException {
    final int type = input.read();
    if (type != 0x20) throw new IOException("MQTT CONNACK missing");
    final byte[] body = readRemaining(input);
    // Byte 1 of CONNACK is the return code; anything but 0 is a refusal.
    if (body.length < 2 || body[1] != 0) throw new IOException("MQTT connect rejected");
  }

  private void writeSubscribe(OutputStream output, String filter) throws IOException {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    final DataOutputStream data = new DataOutputStream(body);
    // Packet id 1, one filter, requested QoS 0; the SUBACK is not awaited here.
    data.writeShort(1);
    writeUtf(data, filter);
    data.writeByte(0);
    writePacket(output, 0x82, body.toByteArray());
  }

  private static void writePacket(OutputStream output, int header, byte[] body)
      throws IOException {
    // Each packet is the header byte, the variable-length remaining length, the body, then a
    // flush.
    output.write(header);
    writeRemainingLength(output, body.length);
    output.write(body);
    output.flush();
  }

  private static void writeUtf(DataOutputStream output, String text) throws IOException {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    output.writeShort(bytes.length);
    output.write(bytes);
  }

  /**
   * Seven bits per byte, low group first, with the high bit set while more follow: 200 becomes
   * 0xC8 then 0x01.
   */
  private static void writeRemainingLength(OutputStream output, int value) throws IOException {
    int remaining = value;
    do {
      int encoded = remaining % 128;
      remaining /= 128;
      if (remaining > 0) encoded |= 0x80;
      output.write(encoded);
    } while (remaining > 0);
  }

  /**
   * Read timeouts are retried here so a packet is never left half-read; only end of stream or a
   * socket error ends the wait. Any fourth length byte throws, and lengths that need one exceed
   * MAX_PACKET_BYTES anyway.
   */
  private static byte[] readRemaining(InputStream input) throws IOException {
    int multiplier = 1;
    int value = 0;
    while (true) {
      final int encoded;
      try {
        encoded = input.read();
      } catch (SocketTimeoutException stalled) {
        continue;
      }
      if (encoded < 0) throw new EOFException("MQTT remaining length missing");
      value += (encoded & 0x7f) * multiplier;
      multiplier *= 128;
      if (multiplier > 128 * 128 * 128) throw new IOException("MQTT remaining length malformed");
      if ((encoded & 0x80) == 0) break;
    }
    if (value > MAX_PACKET_BYTES) throw new IOException("MQTT packet too large");
    final byte[] packet = new byte[value];
    int offset = 0;
    while (offset < value) {
      final int read;
      try {
        read = input.read(packet, offset, value - offset);
      } catch (SocketTimeoutException stalled) {
        continue;
      }
      if (read < 0) throw new EOFException("MQTT packet truncated");
      offset += read;
    }
    return packet;
  }

  /**
   * Clears the field before closing, so a later call sees null and does nothing; both steps ignore
   * IOException.
   */
  private void closeSocket() {
    final SSLSocket current = socket;
    socket = null;
    if (current != null) {
      try {
        // Linger off makes close return without waiting for unsent data.
        current.setSoLinger(false, 0);
      } catch (IOException ignored) {
        // Closing is best-effort.
      }
      try {
        current.close();
      } catch (IOException ignored) {
        // Closing is best-effort.
      }
    }
  }
}
