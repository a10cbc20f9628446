/*
 * Speaks a small part of MQTT over streams it is given: static helpers write CONNECT and SUBSCRIBE
 * packets and read CONNACK, and readLoop reads packets while running is set, sending a PINGREQ
 * every 15 seconds. Each PUBLISH body is parsed as a JSON spot, checked field by field, and run as
 * a RadioTask only when its sender equals this client's id. Both directions frame packets with the
 * variable-length remaining-length field. closeSockets tears down the TLS and plain sockets kept
 * in the volatile fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.json.JSONException;
import org.json.JSONObject;

/** Minimal MQTT client that receives spot messages. */
public final class MqttClient {
   /**
    * Keep-alive sent in CONNECT; pings go every 15 s, half of it, so the broker sees traffic well
    * inside that window.
    */
   private static final int KEEPALIVE_SECONDS = 30;
   private static final long PING_INTERVAL_MILLIS = 15000L;

   /**
    * Whole first header bytes: 16 is CONNECT (type 1), 32 is CONNACK (type 2), 130 is SUBSCRIBE
    * (type 8 with its required 0010 flag bits), and 192 is PINGREQ (type 12).
    */
   private static final int CONNECT = 16;
   private static final int CONNACK = 32;
   private static final int SUBSCRIBE = 130;
   // PINGRESP and PUBLISH are packet types taken from the high nibble of the header
   private static final int PINGREQ = 192, PINGRESP = 13;
   private static final int PUBLISH = 3;

   public final String clientId;
   public final FtMode callback;
   public final LogbookRepository handler;
   /**
    * readLoop runs while this is true; clearing it ends the loop once the current read returns or
    * times out.
    */
   public final AtomicBoolean running = new AtomicBoolean();
   public Thread readerThread;
   /**
    * Volatile so a thread calling closeSockets sees the sockets most recently stored here.
    */
   public volatile Socket plainSocket;
   public volatile SSLSocket tlsSocket;

   public MqttClient(String clientId, FtMode callback, LogbookRepository handler) {
      // Trimmed and upper-cased in the US locale, because it is matched against the upper-cased sc
      // field of each spot.
      this.clientId = clientId.trim().toUpperCase(Locale.US);
      this.callback = callback;
      this.handler = handler;
   }


   public static void readConnack(InputStream in) throws IOException {
      // The first byte must be exactly 32; any other byte, or -1 at end of stream, is treated as a
      // missing CONNACK.
      int type = in.read();
      if(type != CONNACK) {
         SpotClient.raiseIo("MQTT CONNACK missing");
         return;
      }
      byte[] fc = readRemainingBody(in);
      if(fc.length < 2 || fc[1] != 0) { //2nd byte is the connect return code, 0 means accepted
         SpotClient.raiseIo("MQTT connect rejected");
      }
   }

   public static void sendConnect(OutputStream out) throws IOException {
   ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(body);
      // Variable header: protocol name of length 4, MQTT, protocol level 4, connect flags 2 (clean
      // session), then the keep-alive seconds.
      data.writeShort(4);
      data.write("MQTT".getBytes(StandardCharsets.UTF_8));
      data.writeByte(4);
      data.writeByte(2);
      data.writeShort(KEEPALIVE_SECONDS);

      // A new identifier is derived from the nanosecond clock on each connect; the stored clientId
      // is not what is sent here.
      String identifier = "BelleTo-" + Long.toHexString(System.nanoTime());
      byte[] providedIdentifier = identifier.getBytes(StandardCharsets.UTF_8);
      data.writeShort(providedIdentifier.length);
      data.write(providedIdentifier);
      writePacket(out, CONNECT, body.toByteArray());
   }

   public static void sendSubscribe(OutputStream out, String topic) throws IOException {
   ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(body);
      // Packet identifier 1, since SUBSCRIBE needs a nonzero one.
      data.writeShort(1);
      byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
      data.writeShort(topicBytes.length);
      data.write(topicBytes);
      // Requested QoS 0 for the one topic.
      data.writeByte(0);
      writePacket(out, SUBSCRIBE, body.toByteArray());
   }

   public final void readLoop(InputStream in, OutputStream out) throws IOException {
      // The first ping is due one interval after the loop starts.
      long nextPing = Clock.nowMillis() + PING_INTERVAL_MILLIS;

      while(running.get()) {
      long now = Clock.nowMillis();
         if(now >= nextPing) {
            writePacket(out, PINGREQ, new byte[0]);
            nextPing = now + PING_INTERVAL_MILLIS;
         }

         // A socket read timeout is swallowed, so the loop comes round to check running and send
         // any ping that is due.
         try {
            int header = in.read();
            // Checked only after read returns a byte or end of stream, so an interrupt takes
            // effect then.
            if(Thread.currentThread().isInterrupted()) {
               break;
            }
            if(header < 0) {
               throw new EOFException("MQTT stream closed");
            }

            // The body is read for every packet type, including ignored ones, so the stream stays
            // on packet boundaries.
            byte[] body = readRemainingBody(in);
            int type = (header >> 4) & 15;
            if(type == PUBLISH) {
               handlePublish(header, body);
            } else if(type == PINGRESP) {
               // A PINGRESP moves the next ping a full interval away.
               nextPing = Clock.nowMillis() + PING_INTERVAL_MILLIS;
            }
         } catch(SocketTimeoutException ignored) {
         }
      }

   }

   public final void handlePublish(int header, byte[] body) {
      // Any parse or runtime failure, or a LinkageError, drops this message only, so one bad spot
      // never ends the read loop.
      try {
         if(body.length >= 2) {
         // Two-byte big-endian topic length; e.g. bytes 0x00 0x0A give 10, so a QoS 0 payload
         // starts at index 12.
         int topicLength = body[0] & 255;
            topicLength = (topicLength << 8) | (body[1] & 255);
            int payloadIndex = 2 + topicLength;
            // QoS comes from header bits 1 and 2; for QoS 1 or 2 a 2-byte packet id follows the
            // topic and is skipped.
            int quality = (header >> 1) & 3;
            if(quality > 0) {
               payloadIndex += 2;
            }

            // Rejects a topic length that runs past the body; a zero-length payload still goes to
            // the parser.
            if(payloadIndex >= 0 && payloadIndex <= body.length) {
               String json = new String(body, payloadIndex, body.length - payloadIndex, StandardCharsets.UTF_8);
            String contextCall = clientId;
               SpotMessage spot = parseSpot(Clock.currentTime.getAsLong(), callback, json, contextCall);
               // Only spots whose sender (sc) is this client's id are passed on.
               if(spot != null && spot.sender.equals(clientId)) {
                  runQuietly(new RadioTask(6, this, spot));
               }
            }
         }
      } catch(Exception | LinkageError ignored) {
      }
   }

   /**
    * Writes the header byte, then the body length as base-128 digits, low digit first, with bit 7
    * set on every digit but the last; e.g. 200 gives 0xC8 0x01, since 200 = 72 + 1 * 128.
    */
   public static void writePacket(OutputStream out, int header, byte[] body) throws IOException {
      out.write(header);
      int value = body.length;

      do {
      int digit = value % 128;
         value /= 128;
         if(value > 0) {
            digit |= 128;
         }

         out.write(digit);
      } while(value > 0);

      out.write(body);
      out.flush();
   }

   public static byte[] readRemainingBody(InputStream in) throws IOException {
      // Decodes the same form; e.g. 0xC8 0x01 gives 72 * 1 + 1 * 128 = 200.
      int multiplier = 1;
      int value = 0;

      while(true) {
         int encoded = in.read();
         if(encoded < 0) {
            throw new EOFException("MQTT remaining length missing");
         }
         value += (encoded & 127) * multiplier;
         multiplier *= 128;
         // A fourth length byte pushes the multiplier past 128^3, so at most three length bytes
         // are accepted; the 65536 cap below is the tighter limit.
         if(multiplier > 128 * 128 * 128) {
            SpotClient.raiseIo("MQTT remaining length malformed");
            return null;
         }
         if((encoded & 128) == 0) {
            break;
         }
      }
      if(value > 65536) {
         SpotClient.raiseIo("MQTT packet too large");
         return null;
      }

      // read() may deliver fewer bytes than asked, so keep reading until the body is complete
      byte[] body = new byte[value];
      int offset = 0;
      while(offset < value) {
      int count = in.read(body, offset, value - offset);
         if(count < 0) {
            throw new EOFException("MQTT packet truncated");
         }
         offset += count;
      }

      return body;
   }

   /**
    * Returns null unless sender and receiver are valid calls, the locator is a 4, 6 or 8 character
    * grid, the mode is 1 to 16 characters of A-Z, 0-9, + or -, the frequency is 0 to 10^12, the
    * time is positive and at most 300 s past the receive time, and any rp lies in -100..100;
    * malformed JSON throws JSONException.
    */
   public static SpotMessage parseSpot(long receivedAtMillis, FtMode mode, String payload, String contextCall) throws JSONException {
   JSONObject json = new JSONObject(payload);
      // A spot without sc takes contextCall as its sender.
      String sender = normalizeKey(json.optString("sc", contextCall));
      String piece = normalizeKey(json.optString("rc", ""));
      String square = normalizeKey(json.optString("rl", ""));
      // A missing md falls back to the mode's label.
      String frameName = normalizeKey(json.optString("md", mode.label));
      long frequency = json.optLong("f", 0L);
      long nowSeconds = receivedAtMillis / 1000L;

      if(json.has("t_tx")) {
         json.isNull("t_tx");
      }
      // The time is taken from t_tx, else t, else the receive time in seconds.
      long timestamp = json.optLong("t_tx", json.optLong("t", nowSeconds));
      Integer relayReportDbPower = json.has("rp") ? Integer.valueOf(json.optInt("rp")) : null;
      if(SpotMessage.isValidCall(sender) && SpotMessage.isValidCall(piece) && square != null) {
         // E.g. FN31PR passes: F and N in A-R, 3 and 1 digits, P and R in A-X; values are already
         // upper-cased by normalizeKey.
         if(square.length() >= 4 && square.length() <= 8 && (square.length() & 1) == 0 && SpotMessage.isCharInRange(square.charAt(0), 'A', 'R')
               && SpotMessage.isCharInRange(square.charAt(1), 'A', 'R') && SpotMessage.isCharInRange(square.charAt(2), '0', '9')
               && SpotMessage.isCharInRange(square.charAt(3), '0', '9')
               && (square.length() < 6 || SpotMessage.isCharInRange(square.charAt(4), 'A', 'X') && SpotMessage.isCharInRange(square.charAt(5), 'A', 'X'))
               && (square.length() < 8 || SpotMessage.isCharInRange(square.charAt(6), '0', '9') && SpotMessage.isCharInRange(square.charAt(7), '0', '9'))) {
            if(frameName != null && !frameName.isEmpty() && frameName.length() <= 16) {
            int i;
               char value;
               for(i = 0; i < frameName.length(); ++i) {
                  value = frameName.charAt(i);
                  if((value < 'A' || value > 'Z') && (value < '0' || value > '9') && value != '+' && value != (char)'-') {
                     return null;
                  }
               }

               if(frequency < 0L || frequency > 1000000000000L || timestamp <= 0L || timestamp > nowSeconds + 300L) {
                  return null;
               } else {
                  return relayReportDbPower != null && (relayReportDbPower.intValue() < -100 || relayReportDbPower.intValue() > 100)
                     ? null :
                     new SpotMessage(piece, square, sender, frequency, timestamp, frameName, relayReportDbPower, null);
               }
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public static String normalizeKey(String value) {
      // Null becomes an empty string, so an absent field fails the later checks instead of
      // throwing.
      return value == null ? "" : value.trim().toUpperCase(Locale.US);
   }

   /**
    * Sets HTTPS endpoint identification so the TLS handshake checks the server certificate against
    * the host name.
    */
   public static void enableHostnameVerification(SSLSocket socket) {
      SSLParameters parameters = socket.getSSLParameters();
      if(parameters != null) {
         parameters.setEndpointIdentificationAlgorithm("HTTPS");
         socket.setSSLParameters(parameters);
      } else {
         RemoteDataLoader.throwIllegalMessage("TLS parameters are required.");
      }
   }

   /**
    * Each field is read and nulled before closing, so a second call finds nothing left; close
    * errors are ignored.
    */
   public final void closeSockets() {
   SSLSocket ssl = tlsSocket;
      tlsSocket = null;
      if(ssl != null) {
         try {
            ssl.setSoLinger(false, 0);
         } catch(IOException ignored) {
         }

         try {
            ssl.close();
         } catch(IOException ignored) {
         }
      }

   Socket socket = plainSocket;
      plainSocket = null;
      // The plain socket is skipped when it is the very object already closed as the TLS socket.
      if(socket != null && socket != ssl) {
         try {
            socket.close();
         } catch(IOException ignored) {
         }
      }

   }

   public static String messageOf(Throwable throwable) {
   String message = throwable.getMessage();
      // A null or blank message is replaced by the throwable's simple class name.
      return message != null && !message.trim().isEmpty() ? message : throwable.getClass().getSimpleName();
   }

   /**
    * Runs the task on the calling thread; runtime exceptions and linkage errors are dropped.
    */
   public static void runQuietly(Runnable task) {
      try {
         task.run();
      } catch(RuntimeException | LinkageError ignored) {
      }

   }
}
