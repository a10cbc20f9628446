/*
 * Sends one SNTP client request over UDP and turns the reply into a corrected Unix time, paired
 * with the elapsed-realtime stamp taken when the reply arrived. query stamps the request's
 * transmit field with the wall clock and reads the monotonic clock at the same moment; the arrival
 * wall time is then derived from monotonic elapsed time, so a wall-clock step during the exchange
 * cannot distort the round trip. parseResponse validates the header, requires the echoed origin to
 * match the sent stamp, and computes the usual four-timestamp offset. Timestamps are converted
 * between Unix milliseconds and NTP 32-bit seconds plus 32-bit fraction.
 */
package app.belleto.app;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** SNTP client for UTC synchronization. */
final class NtpTimeClient {
    static final String DEFAULT_HOST = "pool.ntp.org";
    static final int DEFAULT_TIMEOUT_MILLIS = 3_000;
    static final int NTP_PORT = 123;
    static final int PACKET_BYTES = 48;

    /**
     * Seconds between the NTP epoch and the Unix epoch.
     */
    private static final long NTP_UNIX_EPOCH_SECONDS = 2_208_988_800L;
    /**
     * The 32-bit NTP seconds field wraps after this many seconds.
     */
    private static final long ERA_SECONDS = 1L << 32;
    /** 2020-01-01T00:00:00Z and 2100-01-01T00:00:00Z. */
    private static final long MIN_REASONABLE_UNIX_MILLIS = 1_577_836_800_000L;
    private static final long MAX_REASONABLE_UNIX_MILLIS = 4_102_444_800_000L;

    /**
     * unixMillis is the corrected UTC at arrival, and elapsedRealtimeNanos is the monotonic time
     * of that same moment, so a caller can advance the time later by elapsed time alone.
     */
    static final class Result {
        final long unixMillis;
        final long elapsedRealtimeNanos;
        final long roundTripMillis;
        final long offsetMillis;
        final int stratum;
        final String server;

        Result(long unixMillis, long elapsedRealtimeNanos, long roundTripMillis,
                long offsetMillis, int stratum, String server) {
            this.unixMillis = unixMillis;
            this.elapsedRealtimeNanos = elapsedRealtimeNanos;
            this.roundTripMillis = roundTripMillis;
            this.offsetMillis = offsetMillis;
            this.stratum = stratum;
            this.server = server == null ? "" : server;
        }
    }

    Result query(String host, int timeoutMillis) throws IOException {
        String server = host == null || host.trim().isEmpty()
                ? DEFAULT_HOST
                : host.trim();
        // A floor of 250 ms also keeps setSoTimeout away from 0, which would mean waiting forever.
        int timeout = Math.max(250, timeoutMillis);
        InetAddress address = InetAddress.getByName(server);
        byte[] request = new byte[PACKET_BYTES];
        request[0] = 0x23; // LI=0, VN=4, Mode=3 (client).
        long routerWallClock = System.currentTimeMillis();
        long routerElapsed = SystemClock.elapsedRealtimeNanos();
        writeTimestamp(request, 40, routerWallClock);
        // The server echoes these bytes in its origin field at offset 24; parseResponse rejects
        // any reply that does not carry them back.
        byte[] expectedOrigin = Arrays.copyOfRange(request, 40, 48);

        try (DatagramSocket socket = new DatagramSocket()) {
            // A connected socket only accepts datagrams from that server address and port.
            socket.connect(new InetSocketAddress(address, NTP_PORT));
            socket.setSoTimeout(timeout);
            socket.send(new DatagramPacket(request, request.length));
            byte[] response = new byte[PACKET_BYTES];
            DatagramPacket packet = new DatagramPacket(response, response.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timeoutException) {
                throw new IOException("NTP request timed out", timeoutException);
            }
            long processElapsed = SystemClock.elapsedRealtimeNanos();
            // Arrival wall time is the send wall time plus the monotonic time elapsed since the
            // send.
            long responseWallClock = routerWallClock
                    + Math.max(0L, (processElapsed - routerElapsed) / 1_000_000L);
            // routerWallClock is passed as destinationWallClock, which parseResponse uses as the
            // request send time.
            return parseResponse(response, packet.getLength(), expectedOrigin,
                    routerWallClock, responseWallClock, processElapsed,
                    address.getHostAddress());
        }
    }

    static Result parseResponse(byte[] response, int length, byte[] expectedOrigin,
            long destinationWallClock, long responseWallClock,
            long responseElapsedRealtimeNanos, String server) throws IOException {
        if (response == null || length < PACKET_BYTES) {
            throw new IOException("NTP response was shorter than 48 bytes");
        }
        // Leap indicator from the top two bits, mode from the low three bits, stratum from byte 1.
        int leap = (response[0] >>> 6) & 0x03;
        int mode = response[0] & 0x07;
        int stratum = response[1] & 0xff;
        if (leap == 3) throw new IOException("NTP server reports an unsynchronized clock");
        if (mode != 4) throw new IOException("NTP response was not in server mode");
        // This range also rejects stratum 0.
        if (stratum < 1 || stratum > 15) {
            throw new IOException("NTP server returned invalid stratum " + stratum);
        }
        if (expectedOrigin == null || expectedOrigin.length != 8
                || !timestampEquals(response, 24, expectedOrigin)) {
            throw new IOException("NTP response did not match this request");
        }

        // Both server timestamps are resolved to the era closest to the local arrival time.
        long receive = readTimestamp(response, 32, responseWallClock);
        long transmit = readTimestamp(response, 40, responseWallClock);
        if (!reasonable(receive) || !reasonable(transmit)) {
            throw new IOException("NTP response contained an implausible UTC timestamp");
        }
        // Example with T1=1000 (send), T2=1060 (receive), T3=1062 (transmit) and T4=1100
        // (arrival): processing is 2, the elapsed delay is 100, the round trip is 98, and the
        // offset is (60 + -38) / 2 = 11.
        long serverProcessing = Math.max(0L, transmit - receive);
        long elapsedDelay = Math.max(0L, responseWallClock - destinationWallClock);
        long roundTrip = Math.max(0L, elapsedDelay - serverProcessing);
        long offset = ((receive - destinationWallClock)
                + (transmit - responseWallClock)) / 2L;
        // The corrected time is the local arrival time shifted by the offset.
        long corrected = responseWallClock + offset;
        if (!reasonable(corrected)) {
            throw new IOException("NTP correction produced an implausible UTC time");
        }
        return new Result(corrected, responseElapsedRealtimeNanos,
                roundTrip, offset, stratum, server);
    }

    static void writeTimestamp(byte[] packet, int offset, long unixMillis) {
        // floorDiv and floorMod keep the fraction non-negative; for 1500 ms, seconds is 1 plus the
        // epoch offset and the fraction is (500 << 32) / 1000 = 2^31.
        long seconds = Math.floorDiv(unixMillis, 1_000L) + NTP_UNIX_EPOCH_SECONDS;
        long millisRemainder = Math.floorMod(unixMillis, 1_000L);
        long fraction = (millisRemainder << 32) / 1_000L;
        // writeUnsignedInt keeps only the low 32 bits, so seconds past the first era wrap.
        writeUnsignedInt(packet, offset, seconds);
        writeUnsignedInt(packet, offset + 4, fraction);
    }

    private static long readTimestamp(byte[] packet, int offset, long referenceUnix) {
        long seconds32 = readUnsignedInt(packet, offset);
        long fraction32 = readUnsignedInt(packet, offset + 4);
        // Seconds are read either in the era that starts at the NTP epoch or in the next one,
        // whichever lies closer to the reference; after a wrap, a small seconds32 selects
        // candidate1.
        long candidate0 = seconds32 - NTP_UNIX_EPOCH_SECONDS;
        long candidate1 = seconds32 + ERA_SECONDS - NTP_UNIX_EPOCH_SECONDS;
        long referenceSeconds = Math.floorDiv(referenceUnix, 1_000L);
        long seconds = Math.abs(candidate0 - referenceSeconds)
                <= Math.abs(candidate1 - referenceSeconds) ? candidate0 : candidate1;
        // Adding 2^31 before the shift rounds the fraction to the nearest millisecond; a fraction
        // of 2^31 gives 500.
        return seconds * 1_000L + ((fraction32 * 1_000L + (1L << 31)) >>> 32);
    }

    private static boolean timestampEquals(byte[] packet, int offset, byte[] expected) {
        for (int i = 0; i < 8; i++) {
            if (packet[offset + i] != expected[i]) return false;
        }
        return true;
    }

    /**
     * Reads four bytes big-endian as an unsigned value held in a long.
     */
    private static long readUnsignedInt(byte[] packet, int offset) {
        return ((packet[offset] & 0xffL) << 24)
                | ((packet[offset + 1] & 0xffL) << 16)
                | ((packet[offset + 2] & 0xffL) << 8)
                | (packet[offset + 3] & 0xffL);
    }

    private static void writeUnsignedInt(byte[] packet, int offset, long value) {
        packet[offset] = (byte) (value >>> 24);
        packet[offset + 1] = (byte) (value >>> 16);
        packet[offset + 2] = (byte) (value >>> 8);
        packet[offset + 3] = (byte) value;
    }

    /**
     * Rejects times outside the window set by the two constants above.
     */
    private static boolean reasonable(long unixMillis) {
        return unixMillis >= MIN_REASONABLE_UNIX_MILLIS
                && unixMillis <= MAX_REASONABLE_UNIX_MILLIS;
    }
}
