/*
 * Wraps command bytes in CI-V frames, writes them to the transport and reads until a matching
 * reply arrives or the timeout passes. query waits for a reply whose body starts with the same
 * command bytes and returns that body. set waits for a one-byte ACK. Each exchange first drains
 * stale input, and a NAK from the radio becomes an IOException. Static helpers convert frequencies
 * and other values to and from packed BCD and format bytes as hex for error messages.
 */
package app.belleto.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Synchronous CI-V framing and response matching. Replies are accepted only
 * when sent from the radio to the controller, so echoed requests are ignored.
 */
final class IcomCivSession {
    static final int CONTROLLER_ADDRESS = 0xe0;
    private static final int PREAMBLE = 0xfe;
    private static final int END = 0xfd;
    private static final int ACK = 0xfb;
    private static final int NAK = 0xfa;
    private static final int MAX_REPLY_BYTES = 8 * 1024;

    private final RadioControlTransport transport;
    private final int radioAddress;

    IcomCivSession(RadioControlTransport transport, int radioAddress) {
        if (transport == null) {
            throw new IllegalArgumentException(
                    "CI-V transport is required.");
        }
        this.transport = transport;
        // Masked to 0 to 255 so it compares correctly with the unsigned source byte read from
        // replies, whatever int is passed in.
        this.radioAddress = radioAddress & 0xff;
    }

    /**
     * The request doubles as the expected prefix, so for command bytes C S the returned body is C
     * S followed by the radio's data.
     */
    byte[] query(int timeoutMs, int... command) throws IOException {
        byte[] request = bytes(command);
        return transact(request, request, false, timeoutMs);
    }

    /**
     * Only a single ACK byte completes a set; other replies from the radio are ignored until the
     * timeout.
     */
    void set(int timeoutMs, int... commandAndData) throws IOException {
        byte[] request = bytes(commandAndData);
        transact(request, new byte[0], true, timeoutMs);
    }

    private byte[] transact(byte[] request, byte[] expectedPrefix,
            boolean acceptAck, int timeoutMs) throws IOException {
        // Bytes left over from an earlier exchange are discarded first so they cannot be matched
        // as this reply.
        drainInput();
        transport.write(frame(request));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] scratch = new byte[512];
        long deadline = System.currentTimeMillis()
                + Math.max(1, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            // Each read waits between 1 and 200 ms, so the deadline is rechecked regularly.
            int remaining = (int) Math.max(1L, Math.min(200L,
                    deadline - System.currentTimeMillis()));
            int read = transport.read(scratch, remaining);
            if (read <= 0) continue;
            // Caps the accumulated buffer at 8 KiB, so a radio that keeps sending without a match
            // fails here instead of growing memory.
            if (received.size() + read > MAX_REPLY_BYTES) {
                throw new IOException(
                        "CI-V reply exceeded "
                                + MAX_REPLY_BYTES + " bytes.");
            }
            received.write(scratch, 0, read);
            // The whole buffer is rescanned after each read, so a frame split across reads matches
            // once its end byte arrives.
            byte[] response = matchingReply(
                    received.toByteArray(), expectedPrefix,
                    acceptAck);
            if (response != null) return response;
        }
        throw new IOException(
                "CI-V response timed out for "
                        + hex(request) + "; received "
                        + hex(received.toByteArray()));
    }

    /**
     * Frames are FE FE dest src body FD, and index + 5 < length leaves room for the smallest
     * six-byte frame. Frames not sent from the radio to the controller, such as the echo of our
     * own request with dest and src swapped, are skipped past their end byte. Returns null while
     * the next frame is incomplete.
     */
    private byte[] matchingReply(byte[] bytes,
            byte[] expectedPrefix, boolean acceptAck)
            throws IOException {
        int index = 0;
        while (index + 5 < bytes.length) {
            int start = findPreamble(bytes, index);
            if (start < 0 || start + 5 >= bytes.length) return null;
            int end = findEnd(bytes, start + 4);
            if (end < 0) return null;
            int dest = bytes[start + 2] & 0xff;
            int src = bytes[start + 3] & 0xff;
            if (dest == CONTROLLER_ADDRESS
                    && src == radioAddress) {
                byte[] body = Arrays.copyOfRange(
                        bytes, start + 4, end);
                if (body.length == 1
                        && (body[0] & 0xff) == NAK) {
                    throw new IOException(String.format(Locale.US,
                            "Icom radio at CI-V address %02X "
                                    + "rejected the command.",
                            radioAddress));
                }
                if (acceptAck && body.length == 1
                        && (body[0] & 0xff) == ACK) {
                    return body;
                }
                if (!acceptAck
                        && startsWith(body, expectedPrefix)) {
                    return body;
                }
            }
            // Frames from the radio that are neither an accepted ACK nor prefix matches are
            // skipped the same way.
            index = end + 1;
        }
        return null;
    }

    /**
     * Reads with a 15 ms wait until nothing arrives or 100 ms have passed, whichever comes first.
     */
    private void drainInput() throws IOException {
        byte[] discarded = new byte[256];
        long deadline = System.currentTimeMillis() + 100L;
        while (System.currentTimeMillis() < deadline) {
            int read = transport.read(discarded, 15);
            if (read <= 0) return;
        }
    }

    /**
     * Adds two preamble bytes, the radio as destination, the controller as source and the end
     * byte: five bytes around the body.
     */
    private byte[] frame(byte[] body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) PREAMBLE;
        frame[1] = (byte) PREAMBLE;
        frame[2] = (byte) radioAddress;
        frame[3] = (byte) CONTROLLER_ADDRESS;
        System.arraycopy(body, 0, frame, 4, body.length);
        frame[frame.length - 1] = (byte) END;
        return frame;
    }

    /**
     * Ten decimal digits fit in five bytes, two digits per byte, least significant pair first:
     * 14,074,000 Hz becomes 00 40 07 14 00.
     */
    static byte[] encodeFrequency(long frequencyHz) {
        if (frequencyHz < 0L
                || frequencyHz > 9_999_999_999L) {
            throw new IllegalArgumentException(
                    "CI-V frequency is out of range: "
                            + frequencyHz);
        }
        byte[] encoded = new byte[5];
        long value = frequencyHz;
        for (int index = 0; index < encoded.length; index++) {
            int pair = (int) (value % 100L);
            encoded[index] = (byte) (((pair / 10) << 4)
                    | (pair % 10));
            value /= 100L;
        }
        return encoded;
    }

    /**
     * Inverse of encodeFrequency: reads five bytes from offset, least significant pair first, and
     * rejects any nibble above 9.
     */
    static long decodeFrequency(byte[] response, int offset)
            throws IOException {
        if (response == null || offset < 0
                || offset + 5 > response.length) {
            throw new IOException(
                    "CI-V frequency reply is incomplete.");
        }
        long value = 0L;
        long multiplier = 1L;
        for (int index = 0; index < 5; index++) {
            int packed = response[offset + index] & 0xff;
            int low = packed & 0x0f;
            int high = (packed >>> 4) & 0x0f;
            if (low > 9 || high > 9) {
                throw new IOException(
                        "Invalid CI-V frequency BCD.");
            }
            value += multiplier * (low + high * 10L);
            multiplier *= 100L;
        }
        return value;
    }

    /**
     * Unlike the frequency helpers this reads the most significant byte first: bytes 01 28 give 0
     * * 100 + 1 = 1, then 1 * 100 + 28 = 128.
     */
    static int decodeBcd(byte[] response, int offset, int length)
            throws IOException {
        if (response == null || offset < 0 || length < 1
                || offset + length > response.length) {
            throw new IOException(
                    "CI-V BCD reply is incomplete.");
        }
        int value = 0;
        for (int index = 0; index < length; index++) {
            int packed = response[offset + index] & 0xff;
            int high = (packed >>> 4) & 0x0f;
            int low = packed & 0x0f;
            if (low > 9 || high > 9) {
                throw new IOException(
                        "Invalid CI-V BCD value.");
            }
            value = value * 100 + high * 10 + low;
        }
        return value;
    }

    /**
     * Two uppercase hex digits per byte, separated by spaces; empty for null or empty input.
     */
    static String hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            if (result.length() > 0) result.append(' ');
            result.append(String.format(
                    Locale.US, "%02X", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Each int keeps only its low eight bits; a null array gives an empty request.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values == null
                ? 0 : values.length];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) values[index];
        }
        return result;
    }

    /**
     * Returns the index of the first pair of consecutive preamble bytes at or after start, or -1.
     */
    private static int findPreamble(byte[] bytes, int start) {
        for (int index = Math.max(0, start);
                index + 1 < bytes.length; index++) {
            if ((bytes[index] & 0xff) == PREAMBLE
                    && (bytes[index + 1] & 0xff) == PREAMBLE) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Callers start at the first body byte, so the address bytes are never taken for the end
     * marker.
     */
    private static int findEnd(byte[] bytes, int start) {
        for (int index = Math.max(0, start);
                index < bytes.length; index++) {
            if ((bytes[index] & 0xff) == END) return index;
        }
        return -1;
    }

    /**
     * An empty prefix matches any body.
     */
    private static boolean startsWith(byte[] body, byte[] prefix) {
        if (body.length < prefix.length) return false;
        for (int index = 0; index < prefix.length; index++) {
            if (body[index] != prefix[index]) return false;
        }
        return true;
    }
}
