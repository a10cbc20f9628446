/*
 * Sends Icom-style CI-V command frames over a UsbCatPort and waits for the matching reply, and
 * provides static helpers for the packed-BCD encodings that CI-V payloads use. Each exchange first
 * drains stale input, then writes FE FE <address> E0 <command> FD. It then reads into a growing
 * buffer and rescans it for complete frames sent to controller E0 by the configured address.
 * exchangeFrame uses a caller-chosen deadline and throws TunerException on a rejection;
 * exchangeXiegu uses a fixed one-second deadline and reports a rejection through
 * SpotClient.raiseIo. The four convenience methods each wait either for a bare acknowledgement or
 * for a reply that starts with the request bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

/** Speaks raw Icom CI-V framing through the configured CAT transport. */
public final class CivProtocol {
    public final UsbCatPort transport;
    public final int address;

    public CivProtocol(UsbCatPort transport, int address, int variant) {
        // Variant 1 skips the transport null check.
        if (variant != 1 && transport == null) RemoteDataLoader.throwIllegalMessage("CI-V transport is required.");
        this.transport = transport;
        // Masked to one byte: 0x194 becomes 0x94. This is the value written as frame byte 2 and
        // expected as the sender byte of every accepted reply.
        this.address = address & 0xFF;
    }

    /**
     * The request doubles as the echo prefix, so a reply is accepted only if its payload repeats
     * every request byte, data bytes included, within delayMillis.
     */
    public byte[] exchange(int delayMillis, int...command) {
        byte[] request = intsToBytes(command);
        return exchangeFrame(request, request, false, delayMillis, new SpotClient(28));
    }

    /**
     * Behaves like exchange but goes through exchangeXiegu, so the deadline is fixed at 1000 ms
     * and a rejection is reported via raiseIo instead of being thrown as TunerException.
     */
    public byte[] query(int...command) {
        byte[] request = toBytes(command);
        return exchangeXiegu(request, request, false, new SpotClient(28));
    }

    /**
     * An empty echo prefix with ackOnly means only a one-byte FB payload ends the wait; every
     * other reply from the radio is skipped until the deadline.
     */
    public void send(int delayMillis, int...command) {
        exchangeFrame(intsToBytes(command), new byte[0], true, delayMillis, new SpotClient(28));
    }

    /**
     * Like send, this waits for a one-byte FB acknowledgement, but with exchangeXiegu's fixed 1000
     * ms deadline.
     */
    public void sendNoReply(int...command) {
        exchangeXiegu(toBytes(command), new byte[0], true, new SpotClient(28));
    }

    /**
     * Returns the reply payload without the preamble, the two address bytes or FD.
     * hook.beforeWrite runs after the drain and just before the frame goes out. ackOnly selects an
     * FB payload; otherwise the first frame whose payload starts with echoPrefix wins.
     */
    public byte[] exchangeFrame(byte[] command, byte[] echoPrefix, boolean ackOnly, int delayMillis, FrameCallback hook) {
        byte[] data = new byte[256];
        // The drain lasts at most 100 ms and stops at the first 15 ms read that returns nothing,
        // so leftover replies to an earlier command are not taken as this command's answer.
        long drainUntil = Clock.nowMillis() + 100L;
        // Drain stale bytes before sending the request.
        while (Clock.nowMillis() < drainUntil) {
            if (Thread.currentThread().isInterrupted()) {
                SpotClient.raiseIo("CI-V operation was interrupted.");
                return null;
            }
            if (transport.readBytes(15, data) <= 0) break;
        }
        // Command {0x03} at address 0x94 yields six bytes: FE FE 94 E0 03 FD, i.e. command length
        // plus five framing bytes.
        byte[] frame = new byte[command.length + 5];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) address;
        frame[3] = (byte) 0xE0;
        System.arraycopy(command, 0, frame, 4, command.length);
        frame[command.length + 4] = (byte) 0xFD;
        hook.beforeWrite();
        transport.write(frame);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        // Math.max stops a zero or negative delay from skipping the read loop; delayMillis 0 still
        // allows 1 ms of reading.
        long deadline = Clock.nowMillis() + Math.max(1, delayMillis);
        while (Clock.nowMillis() < deadline) {
            if (Thread.currentThread().isInterrupted()) {
                SpotClient.raiseIo("CI-V operation was interrupted.");
                return null;
            }
            long remaining = deadline - Clock.nowMillis();
            // Each read waits at most 200 ms and at least 1 ms, so the interruption flag and the
            // deadline are rechecked between reads.
            int wait = (int) Math.max(1, Math.min(200, remaining));
            int count = transport.readBytes(wait, chunk);
            if (count <= 0) continue;
            // Caps the collected bytes at 8192, since the whole buffer is copied and rescanned
            // after every chunk.
            if (output.size() + count > 8192) {
                SpotClient.raiseIo("CI-V reply exceeded 8192 bytes.");
                return null;
            }
            output.write(chunk, 0, count);
            byte[] raw = output.toByteArray();
            // The scan restarts at index 0 after every chunk, so a frame split across reads is
            // found once its FD arrives; i + 5 < raw.length needs room for a six-byte frame.
            for (int i = 0; i + 5 < raw.length; i++) {
                int start = findPreamble(raw, i);
                // A preamble too near the end to hold a full frame is skipped here; later chunks
                // extend the buffer and the next rescan reaches it again.
                if (start < 0 || start + 5 >= raw.length) continue;
                // The FD search starts at the first payload byte, so an FD in the address bytes is
                // not taken as the end.
                int end = findFrameEnd(raw, start + 4);
                if (end < 0) continue;
                int radio = raw[start + 2] & 0xFF;
                int controller = raw[start + 3] & 0xFF;
                // Only frames sent to E0 by the configured address count. This skips the local
                // copy of the request, whose address bytes run the other way, and frames from
                // other addresses on the bus.
                if (radio == 0xE0 && controller == address) {
                    byte[] reply = Arrays.copyOfRange(raw, start + 4, end);
                    // A lone FA payload is the radio's rejection and ends the exchange at once.
                    // sneakyThrow lets TunerException leave without being declared, and the throw
                    // keyword only satisfies flow analysis.
                    if (reply.length == 1 && (reply[0] & 0xFF) == 0xFA) {
                        throw sneakyThrow(new TunerException(String.format(Locale.US,
                                "Icom radio at CI-V address %02X rejected command %s.",
                                address, toHex(command))));
                    }
                    if (ackOnly && reply.length == 1 && (reply[0] & 0xFF) == 0xFB) return reply;
                    // A payload shorter than echoPrefix cannot match; an empty prefix matches any
                    // payload.
                    if (!ackOnly && reply.length >= echoPrefix.length) {
                        boolean match = true;
                        for (int j = 0; j < echoPrefix.length; j++) {
                            if (reply[j] != echoPrefix[j]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) return reply;
                    }
                }
                // Scanning resumes just past this frame's FD, since the loop's i++ runs next,
                // whether or not the frame matched.
                i = end;
            }
        }
        // Reached once the deadline passes; the message lists every byte received, in hex, so the
        // radio's actual output is visible.
        SpotClient.raiseIoFormatted("CI-V response timed out for ",
                toHex(command), "; received ", toHex(output.toByteArray()));
        return null;
    }

    /**
     * Shares exchangeFrame's drain, framing and parsing. The reply deadline is fixed at 1000 ms,
     * and an FA payload is reported through SpotClient.raiseIo with a Xiegu message instead of
     * being thrown as TunerException.
     */
    public byte[] exchangeXiegu(byte[] command, byte[] echoPrefix, boolean ackOnly, FrameCallback hook) {
        byte[] data = new byte[256];
        long drainUntil = Clock.nowMillis() + 100L;
        // Drain stale bytes before sending the request.
        while (Clock.nowMillis() < drainUntil) {
            if (Thread.currentThread().isInterrupted()) {
                SpotClient.raiseIo("Xiegu CI-V operation was interrupted.");
                return null;
            }
            if (transport.readBytes(15, data) <= 0) break;
        }
        byte[] frame = new byte[command.length + 5];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) address;
        frame[3] = (byte) 0xE0;
        System.arraycopy(command, 0, frame, 4, command.length);
        frame[command.length + 4] = (byte) 0xFD;
        hook.beforeWrite();
        transport.write(frame);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        long deadline = Clock.nowMillis() + Math.max(1, 1000);
        while (Clock.nowMillis() < deadline) {
            if (Thread.currentThread().isInterrupted()) {
                SpotClient.raiseIo("Xiegu CI-V operation was interrupted.");
                return null;
            }
            long remaining = deadline - Clock.nowMillis();
            int wait = (int) Math.max(1, Math.min(200, remaining));
            int count = transport.readBytes(wait, chunk);
            if (count <= 0) continue;
            if (output.size() + count > 8192) {
                SpotClient.raiseIo("Xiegu CI-V reply exceeded 8192 bytes.");
                return null;
            }
            output.write(chunk, 0, count);
            byte[] raw = output.toByteArray();
            for (int i = 0; i + 5 < raw.length; i++) {
                int start = findPreamble(raw, i);
                if (start < 0 || start + 5 >= raw.length) continue;
                int end = findFrameEnd(raw, start + 4);
                if (end < 0) continue;
                int radio = raw[start + 2] & 0xFF;
                int controller = raw[start + 3] & 0xFF;
                if (radio == 0xE0 && controller == address) {
                    byte[] reply = Arrays.copyOfRange(raw, start + 4, end);
                    if (reply.length == 1 && (reply[0] & 0xFF) == 0xFA) {
                        SpotClient.raiseIo(String.format(Locale.US,
                                "Xiegu radio at CI-V address %02X rejected command %s.",
                                address, toHex(command)));
                        return null;
                    }
                    if (ackOnly && reply.length == 1 && (reply[0] & 0xFF) == 0xFB) return reply;
                    if (!ackOnly && reply.length >= echoPrefix.length) {
                        boolean match = true;
                        for (int j = 0; j < echoPrefix.length; j++) {
                            if (reply[j] != echoPrefix[j]) {
                                match = false;
                                break;
                            }
                        }
                        if (match) return reply;
                    }
                }
                i = end;
            }
        }
        SpotClient.raiseIoFormatted("Xiegu CI-V response timed out for ",
                toHex(command), "; received ", toHex(output.toByteArray()));
        return null;
    }

    /**
     * Keeps the low 8 bits of each int, so 0x1FE and -2 both become 0xFE; a null array gives an
     * empty one.
     */
    public static byte[] intsToBytes(int...values) {
        byte[] bytes = new byte[values == null ? 0 : values.length];
        for (int i = 0; i < bytes.length; i++) {
            int value = values[i];
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Same byte truncation as intsToBytes, without the null case.
     */
    public static byte[] toBytes(int... values) {
        var bytes = new byte[values.length];
        for (var i = 0; i < bytes.length; i++) {
            int value = values[i];
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Returns the index of the first FE FE pair at or after start, or -1; a negative start is
     * treated as 0.
     */
    private static int findPreamble(byte[] bytes, int start) {
        for (int i = Math.max(0, start); i + 1 < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 0xFE && (bytes[i + 1] & 0xFF) == 0xFE) return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first FD at or after start, or -1 while the frame is still
     * incomplete.
     */
    private static int findFrameEnd(byte[] bytes, int start) {
        for (int i = Math.max(0, start); i < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == 0xFD) return i;
        }
        return -1;
    }

    /**
     * Reads two big-endian packed-BCD bytes as a four-digit number: bytes 01 28 give 1, then 1*100
     * + 28 = 128. Fewer than two bytes from start, or any nibble above 9, is reported through
     * raiseIo.
     */
    public static int readBcdValue(int start, byte[] bytes) {
        if (start < 0 || start + 2 > bytes.length) {
            SpotClient.raiseIo("CI-V BCD reply is incomplete.");
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 2; i++) {
            int data = bytes[start + i] & 0xFF;
            int high = (data >>> 4) & 0x0F;
            int low = data & 0x0F;
            if (low >= 10 || high >= 10) {
                SpotClient.raiseIo("Invalid CI-V BCD value.");
                return 0;
            }
            value = value * 100 + (high * 10) + low;
        }
        return value;
    }

    /**
     * Packed BCD, least significant byte first: 00 50 07 14 00 gives 0 + 50*100 + 7*10^4 + 14*10^6
     * = 14,075,000. Five bytes from start are required, and a sixth is also read whenever at least
     * six remain.
     */
    public static long readFrequency(int start, byte[] bytes) {
        if (start < 0 || start + 5 > bytes.length) {
            SpotClient.raiseIo("CI-V frequency reply is incomplete.");
            return 0;
        }
        long frequency = 0;
        long multiplier = 1;
        int digits = bytes.length - start >= 6 ? 6 : 5;
        for (int i = 0; i < digits; i++) {
            int data = bytes[start + i] & 0xFF;
            int low = data & 0x0F;
            int high = (data >>> 4) & 0x0F;
            if (low >= 10 || high >= 10) {
                SpotClient.raiseIo("Invalid CI-V frequency BCD.");
                return 0;
            }
            frequency += (high * 10L + low) * multiplier;
            multiplier *= 100;
        }
        return frequency;
    }

    /**
     * Inverse of readBcdValue, filled from the last byte: 128 gives 28 then 01, i.e. 01 28. A
     * value above 9999 leaves a remainder and is rejected.
     */
    public static byte[] toBcd(int value) {
        if (value < 0) {
            RemoteDataLoader.throwIllegalMessage("CI-V BCD value and length must be positive.");
            return null;
        }
        byte[] bytes = new byte[2];
        for (int i = 1; i >= 0; i--) {
            int tens = (value % 100) / 10;
            int units = value % 10;
            bytes[i] = (byte) ((tens << 4) | units);
            value /= 100;
        }
        if (value != 0) {
            RemoteDataLoader.throwIllegalMessage("CI-V BCD value does not fit.");
            return null;
        }
        return bytes;
    }

    public static byte[] frequencyToBcd(long frequency) {
        if (frequency < 0 || frequency > 99_999_999_999L) {
            throw new IllegalArgumentException("CI-V frequency is out of range: " + frequency);
        }
        // Ten digits (up to 9,999,999,999) fit in five bytes; larger values up to the 11-digit
        // limit take six. Bytes go least significant first, so 14,075,000 gives 00 50 07 14 00.
        int length = frequency <= 9_999_999_999L ? 5 : 6;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            long tens = (frequency % 100) / 10;
            long units = frequency % 10;
            bytes[i] = (byte) ((tens << 4) | units);
            frequency /= 100;
        }
        return bytes;
    }

    /**
     * Uppercase two-digit hex separated by single spaces, such as FE FE 94 E0 03 FD; null or empty
     * input gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(String.format(Locale.US, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
