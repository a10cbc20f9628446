/*
 * Opens and drives a USB serial link that carries ASCII CAT commands, using Android's USB host
 * API. open takes the portIndex-th bulk data interface found by findAll. When a
 * communication-class interface comes before it, open claims that interface and configures it at
 * 38400 baud, then claims the data interface. The port is bound to the thread that opened it, and
 * every public I/O method and close rejects calls from any other thread. A transaction drains
 * stale input, writes the command, then reads chunks until a reply condition holds, the deadline
 * passes or the byte cap is exceeded.
 */
package app.belleto.app;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class CdcAcmPort implements AsciiRadioControlTransport {
    /**
     * Caps the raw bytes received in one readAsciiUntil call; bytes dropped by the printable
     * filter still count toward it.
     */
    private static final int MAX_REPLY_BYTES = 8 * 1024;
    /**
     * Allows two retries after the first attempt, three attempts in total, and only after a
     * negative transfer result.
     */
    private static final int WRITE_RETRY_COUNT = 2;
    private static final long WRITE_RETRY_DELAY_MILLIS = 40L;
    /**
     * drainInput stops after 200 ms in total, or sooner once 20 ms pass with nothing arriving.
     */
    private static final int INPUT_DRAIN_LIMIT_MILLIS = 200;
    private static final int INPUT_DRAIN_QUIET_MILLIS = 20;
    private static final int DEFAULT_BAUD = 38400;
    private static final int ICOM_VENDOR_ID = 0x0C26;
    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    /**
     * Captured in the constructor, so this is the thread that called open.
     */
    private final Thread ownerThread;

    private CdcAcmPort(UsbDeviceConnection connection,
                        UsbInterface controlInterface,
                        UsbInterface dataInterface,
                        UsbEndpoint inEndpoint,
                        UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.ownerThread = Thread.currentThread();
    }

    private static final class PortMatch {
        final UsbInterface controlInterface;
        final UsbInterface dataInterface;
        final UsbEndpoint inEndpoint;
        final UsbEndpoint outEndpoint;

        PortMatch(UsbInterface controlInterface, UsbInterface dataInterface,
                  UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
            this.controlInterface = controlInterface;
            this.dataInterface = dataInterface;
            this.inEndpoint = inEndpoint;
            this.outEndpoint = outEndpoint;
        }
    }

    static CdcAcmPort open(UsbManager usbManager, UsbDevice device) throws IOException {
        return open(usbManager, device, 0);
    }

    /**
     * Matches are ordered by interface index; a negative or too-large portIndex yields an
     * IOException.
     */
    static CdcAcmPort open(UsbManager usbManager, UsbDevice device,
                           int portIndex) throws IOException {
        PortMatch match = find(device, portIndex);
        if (match == null) throw new IOException("CDC-ACM port " + portIndex + " was not found.");
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) throw new IOException("openDevice failed.");
        try {
            if (match.controlInterface != null) {
                connection.claimInterface(match.controlInterface, true);
                configureCdcAcm(connection, match.controlInterface, DEFAULT_BAUD);
            }
            if (!connection.claimInterface(match.dataInterface, true)) {
                throw new IOException("claimInterface failed for data interface "
                        + match.dataInterface.getId());
            }
            return new CdcAcmPort(connection, match.controlInterface, match.dataInterface,
                    match.inEndpoint, match.outEndpoint);
        } catch (IOException error) {
            connection.close();
            throw error;
        }
    }

    static boolean isSupported(UsbDevice device) {
        return device != null && !findAll(device).isEmpty();
    }

    public void write(byte[] data) throws IOException {
        requireOwnerThread();
        int written = -1;
        // A full write returns at once; a short non-negative count stops retrying immediately; a
        // negative result sleeps 40 ms, then 80 ms, before the second and third attempts.
        for (int attempt = 0; attempt <= WRITE_RETRY_COUNT; attempt++) {
            written = connection.bulkTransfer(outEndpoint, data, data.length, 1000);
            if (written == data.length) return;
            if (written >= 0 || attempt == WRITE_RETRY_COUNT) break;
            try {
                Thread.sleep(WRITE_RETRY_DELAY_MILLIS * (attempt + 1L));
            } catch (InterruptedException error) {
                // Restores the interrupt flag so code further up still sees the interrupt.
                Thread.currentThread().interrupt();
                throw new IOException("CAT write retry interrupted.", error);
            }
        }
        throw new IOException("CAT write failed after retries: wrote "
                + written + " of " + data.length + " bytes.");
    }

    /**
     * Passes on bulkTransfer's byte count, which is negative on error or timeout; the timeout is
     * floored at 1 ms so a zero never becomes an unbounded wait.
     */
    public int read(byte[] target, int timeoutMs) {
        requireOwnerThread();
        if (target == null || target.length == 0) return 0;
        return connection.bulkTransfer(inEndpoint, target, target.length, Math.max(1, timeoutMs));
    }

    public void writeAscii(String command) throws IOException {
        write(command.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Neither drains nor writes; with expectedSemicolons 2 it stops once text such as
     * "FA00014074000;TQ0;" has arrived.
     */
    public String readAscii(int expectedSemicolons, int timeoutMs) throws IOException {
        requireOwnerThread();
        return readAsciiUntil(timeoutMs, reply -> semicolonCount(reply) >= expectedSemicolons);
    }

    /**
     * Stops once each prefix begins some ';'-terminated frame; if one prefix never appears, the
     * read runs to timeout and returns the partial text instead of throwing.
     */
    public String transactForReplies(String command, int timeoutMs, String... replyPrefixes)
            throws IOException {
        requireOwnerThread();
        drainInput();
        writeAscii(command);
        return readAsciiUntil(timeoutMs, reply -> hasAllReplies(reply, replyPrefixes));
    }

    /**
     * Stops once AsciiRadioControlTransport.hasReplyValue accepts the accumulated text; otherwise
     * the partial text is returned at timeout.
     */
    public String transactForValue(String command, String replyPrefix, String expectedValue,
                                   int timeoutMs) throws IOException {
        requireOwnerThread();
        drainInput();
        writeAscii(command);
        return readAsciiUntil(timeoutMs,
                reply -> hasReplyValue(reply, replyPrefix, expectedValue));
    }

    /**
     * Each read waits for the smaller of 250 ms and the time left, but at least 1 ms. Zero or
     * negative counts are simply retried until the deadline, so a timeout returns whatever
     * arrived; only the byte cap throws. A timeoutMs of zero or less skips the loop and returns
     * "".
     */
    private String readAsciiUntil(int timeoutMs, ReplyCondition condition) throws IOException {
        byte[] buffer = new byte[512];
        StringBuilder reply = new StringBuilder();
        int received = 0;
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            int remaining = (int) Math.max(1, Math.min(250,
                    deadline - System.currentTimeMillis()));
            int count = read(buffer, remaining);
            if (count <= 0) continue;
            received += count;
            if (received > MAX_REPLY_BYTES) {
                throw new IOException("CAT reply exceeded " + MAX_REPLY_BYTES + " bytes.");
            }
            appendPrintableAscii(reply, buffer, count);
            // The condition is checked after a whole chunk is appended, so bytes that follow the
            // satisfying frame in the same chunk remain in the result.
            if (condition.isSatisfied(reply.toString())) break;
        }
        return reply.toString();
    }

    /**
     * Waits for a count of ';' characters rather than for specific reply prefixes.
     */
    public String transact(String command, int expectedSemicolons, int timeoutMs)
            throws IOException {
        requireOwnerThread();
        drainInput();
        writeAscii(command);
        return readAscii(expectedSemicolons, timeoutMs);
    }

    /**
     * Example: bytes arriving at 5 ms push the quiet deadline to 25 ms. Input that never pauses
     * still ends at the 200 ms limit, and the drained bytes are discarded.
     */
    public void drainInput() throws IOException {
        requireOwnerThread();
        byte[] buffer = new byte[512];
        long deadline = System.currentTimeMillis() + INPUT_DRAIN_LIMIT_MILLIS;
        long quietDeadline = System.currentTimeMillis() + INPUT_DRAIN_QUIET_MILLIS;
        while (System.currentTimeMillis() < deadline
                && System.currentTimeMillis() < quietDeadline) {
            int remaining = (int) Math.max(1, Math.min(INPUT_DRAIN_QUIET_MILLIS,
                    quietDeadline - System.currentTimeMillis()));
            int count = connection.bulkTransfer(inEndpoint, buffer, buffer.length, remaining);
            // Keep draining while stale bytes keep arriving.
            if (count > 0) {
                quietDeadline = Math.min(deadline,
                        System.currentTimeMillis() + INPUT_DRAIN_QUIET_MILLIS);
            }
        }
    }

    static boolean hasReplyValue(String reply, String replyPrefix, String expectedValue) {
        return AsciiRadioControlTransport.hasReplyValue(reply, replyPrefix, expectedValue);
    }

    static boolean hasAllReplies(String reply, String... replyPrefixes) {
        // With no prefixes any reply qualifies, so the read ends after the first chunk that
        // delivers bytes.
        if (replyPrefixes == null || replyPrefixes.length == 0) return true;
        for (String replyPrefix : replyPrefixes) {
            if (!hasReplyPrefix(reply, replyPrefix)) return false;
        }
        return true;
    }

    /**
     * Scans ';'-terminated frames after trimming, so "\r\nFA123;" matches "FA"; trailing text
     * without a ';' is never checked.
     */
    private static boolean hasReplyPrefix(String reply, String replyPrefix) {
        if (reply == null || replyPrefix == null) return false;
        int cursor = 0;
        while (cursor < reply.length()) {
            int semicolon = reply.indexOf(';', cursor);
            if (semicolon < 0) return false;
            String frame = reply.substring(cursor, semicolon).trim();
            if (frame.startsWith(replyPrefix)) return true;
            cursor = semicolon + 1;
        }
        return false;
    }

    private void requireOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException("CAT port accessed outside its owning radio thread.");
        }
    }

    /**
     * Releases the interfaces before closing the connection; like every other I/O call, it must
     * run on the owner thread.
     */
    public void close() {
        requireOwnerThread();
        if (controlInterface != null) connection.releaseInterface(controlInterface);
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    /**
     * The payload puts the baud rate little-endian in the first four bytes, so 38400 (0x9600)
     * becomes 0x00, 0x96, 0x00, 0x00, followed by the fixed bytes 0, 0, 8.
     */
    private static void configureCdcAcm(UsbDeviceConnection connection, UsbInterface control, int baud) {
        byte[] line = new byte[]{
                (byte) (baud & 0xff), (byte) ((baud >> 8) & 0xff),
                (byte) ((baud >> 16) & 0xff), (byte) ((baud >> 24) & 0xff), 0, 0, 8
        };
        connection.controlTransfer(0x21, 0x20, 0, control.getId(), line, line.length, 1000);
        connection.controlTransfer(0x21, 0x22, 0, control.getId(), null, 0, 1000);
    }

    private static PortMatch find(UsbDevice device, int portIndex) {
        List<PortMatch> matches = findAll(device);
        return portIndex >= 0 && portIndex < matches.size() ? matches.get(portIndex) : null;
    }

    /**
     * Each communication-class interface is kept as the control for the next accepted data
     * interface, then cleared. A data interface with no unused control before it gets null, and
     * open then skips configuration. When several bulk endpoints share a direction, the last one
     * wins.
     */
    private static List<PortMatch> findAll(UsbDevice device) {
        List<PortMatch> found = new ArrayList<>();
        if (device == null) return found;
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = candidate;
            } else {
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                        else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) out = endpoint;
                    }
                }
                // ICOM's serial interface appears as a vendor-specific class in
                // Android and carries the same bulk IN/OUT CAT stream.
                if (acceptsBulkInterface(device.getVendorId(), candidate.getInterfaceClass(),
                        in != null, out != null)) {
                    found.add(new PortMatch(control, candidate, in, out));
                    control = null;
                }
            }
        }
        return found;
    }

    /**
     * Requires both a bulk IN and a bulk OUT endpoint, plus either the CDC data class or the
     * vendor-specific class on a device whose vendor ID equals ICOM_VENDOR_ID.
     */
    static boolean acceptsBulkInterface(int vendorId, int interfaceClass,
                                        boolean hasIn, boolean hasOut) {
        return hasIn && hasOut && (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
                || (vendorId == ICOM_VENDOR_ID
                    && interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC));
    }

    private static int semicolonCount(CharSequence value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) == ';') count++;
        return count;
    }

    /**
     * Keeps CR, LF, tab and 0x20-0x7E; any other byte is dropped here, after it has already been
     * counted against MAX_REPLY_BYTES.
     */
    private static void appendPrintableAscii(StringBuilder reply, byte[] bytes, int count) {
        for (int i = 0; i < count; i++) {
            int value = bytes[i] & 0xff;
            if (value == '\r' || value == '\n' || value == '\t' || value >= 0x20 && value <= 0x7e) {
                reply.append((char) value);
            }
        }
    }

    private interface ReplyCondition {
        boolean isSatisfied(String reply);
    }
}
