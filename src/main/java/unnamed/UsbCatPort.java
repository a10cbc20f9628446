/*
 * Owns one open USB serial link to a radio's CAT port, using either CDC class requests or the
 * cp210x vendor requests, and runs ASCII command/reply exchanges over its bulk endpoints.
 * findCatInterfaces picks interface and endpoint sets from a device, and setBaudRate configures
 * the line. Each exchange drains stale input, writes the command and reads until a completion
 * matcher accepts the reply or time runs out. The I/O methods check that they run on the
 * constructing thread and that it isn't interrupted, and close gives up this thread's holds on
 * access before releasing the device.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbCatPort implements AutoCloseable {
    public final UsbDeviceConnection connection;
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;
    public final UsbEndpoint readEndpoint;
    public final UsbEndpoint writeEndpoint;
    /**
     * Selects the vendor control requests instead of CDC class requests for line setup, RTS PTT
     * and close.
     */
    public final boolean cp210x;
    public final Thread ownerThread;
    /**
     * Updated only by setBaudRate after the line is configured. The constructor sends nothing to
     * the device, so 38400 is just the starting value.
     */
    public int baudRate = 38400;
    /**
     * Held by whoever takes the port for teardown, so a disconnect is only requested once no
     * other holder is using it.
     */
    public final ReentrantLock access = new ReentrantLock();

    public UsbCatPort(
            UsbDeviceConnection connection,
            UsbInterface controlInterface,
            UsbInterface dataInterface,
            UsbEndpoint readEndpoint,
            UsbEndpoint writeEndpoint,
            boolean cp210x) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.cp210x = cp210x;
        this.ownerThread = Thread.currentThread();
    }

    // True when every prefix starts one of the semicolon-terminated entries of the response.
    public static boolean hasAllPrefixes(String response, String... prefixes) {
        // No prefixes at all, null or empty, counts as a match; a null prefix fails.
        if (prefixes == null || prefixes.length == 0) {
            return true;
        }
        nextPrefix:
        for (String prefix : prefixes) {
            if (prefix == null) {
                return false;
            }
            int start = 0;
            // Each entry is trimmed, and text after the last ';' is never checked. For example,
            // "AB1;CD" with prefix "CD" is false, while "AB1; CD2;" with "AB" and "CD" is true.
            while (start < response.length()) {
                int end = response.indexOf(';', start);
                if (end < 0) {
                    return false;
                }
                if (response.substring(start, end).trim().startsWith(prefix)) {
                    continue nextPrefix;
                }
                start = end + 1;
            }
            return false;
        }
        return true;
    }

    public static boolean containsTqEntry(String response, String mode) {
        int start = 0;
        while (start < response.length()) {
            int end = response.indexOf(';', start);
            if (end < 0) {
                return false;
            }
            String trimmed = response.substring(start, end).trim();
            // The rest after TQ must equal mode exactly: "TQ1;" matches mode "1", but "TQ10;"
            // doesn't.
            if (trimmed.startsWith("TQ") && trimmed.substring(2).equals(mode)) {
                return true;
            }
            start = end + 1;
        }
        return false;
    }

    public static boolean hasCatInterfaces(UsbDevice device) {
        return device != null && !findCatInterfaces(device).isEmpty();
    }

    public static void checkResult(int result, String action) {
        // Negative is the failure value of Android's controlTransfer and bulkTransfer.
        if (result < 0) {
            SpotClient.raiseIo("Could not " + action + ".");
        }
    }

    public static void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            SpotClient.raiseIo("CAT operation was interrupted.");
        }
    }

    public final void checkOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            SpotClient.raiseStateMessage("CAT port accessed outside its owning radio thread.");
        }
    }

    // CDC line coding: baud rate, 1 stop bit, no parity, 8 data bits; then the control line state.
    public static void setCdcBaudRate(UsbDeviceConnection connection, UsbInterface controlInterface,
                                      int baudRate) {
        // Seven-byte CDC line coding: the little-endian rate in bytes 0–3, zeros for one stop bit
        // and no parity, and 8 data bits last. For example, 38400 (0x9600) gives 00 96 00 00 0 0
        // 8.
        byte[] line = new byte[7];
        line[0] = (byte) (baudRate & 0xff);
        line[1] = (byte) ((baudRate >> 8) & 0xff);
        line[2] = (byte) ((baudRate >> 16) & 0xff);
        line[3] = (byte) ((baudRate >> 24) & 0xff);
        line[6] = 8;
        // Request type 0x21 with request 0x20 is the class SET_LINE_CODING request, sent to the
        // control interface.
        checkResult(connection.controlTransfer(
                        0x21, 0x20, 0, controlInterface.getId(), line, line.length, 1000),
                "set CDC line coding");
        // SET_CONTROL_LINE_STATE with value 0 clears DTR and RTS; its result is not checked.
        connection.controlTransfer(0x21, 0x22, 0, controlInterface.getId(), null, 0, 1000);
    }

    public static void setCp210xLine(UsbDeviceConnection connection, UsbInterface dataInterface,
                                     int baudRate) {
        int index = dataInterface.getId();
        // The UART is enabled first, then the rate, 8-N-1 and DTR/RTS low are set, each failure
        // reported through checkResult. The rate goes as four little-endian bytes.
        checkResult(connection.controlTransfer(0x41, 0x00, 0x0001, index, null, 0, 1000),
                "enable CP210x UART");
        byte[] baud = new byte[4];
        baud[0] = (byte) (baudRate & 0xff);
        baud[1] = (byte) ((baudRate >>> 8) & 0xff);
        baud[2] = (byte) ((baudRate >>> 16) & 0xff);
        baud[3] = (byte) ((baudRate >>> 24) & 0xff);
        checkResult(connection.controlTransfer(0x41, 0x1e, 0, index, baud, baud.length, 1000),
                "set CP210x baud rate");
        checkResult(connection.controlTransfer(0x41, 0x03, 0x0800, index, null, 0, 1000),
                "set CP210x 8-N-1 line format");
        checkResult(connection.controlTransfer(0x41, 0x07, 0x0300, index, null, 0, 1000),
                "deassert CP210x DTR/RTS");
    }

    public final String setRtsPtt(boolean active) {
        checkOwnerThread();
        checkInterrupted();
        // Only the cp210x path can key PTT through RTS; CDC ports are refused.
        if (!cp210x) {
            SpotClient.raiseIo(
                    "This USB serial transport does not provide CP210x RTS PTT.");
            return null;
        }
        // The two values differ only in bit 0x0002, which the messages tie to RTS PTT.
        int value = active ? 0x0302 : 0x0300;
        checkResult(connection.controlTransfer(
                        0x41, 0x07, value, dataInterface.getId(), null, 0, 1000),
                active ? "assert CP210x RTS PTT" : "release CP210x RTS PTT");
        return active ? "CP210x RTS PTT asserted" : "CP210x RTS PTT released";
    }

    public static ArrayList<UsbInterfaceEndpoints> findCatInterfaces(UsbDevice device) {
        ArrayList<UsbInterfaceEndpoints> interfaces = new ArrayList<>();
        if (device == null) {
            return interfaces;
        }
        UsbInterface control = null;
        // Interfaces are visited in order; a COMM-class interface is remembered as the control
        // interface for the next data interface that qualifies.
        for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface candidate = device.getInterface(interfaceIndex);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = candidate;
                continue;
            }
            UsbEndpoint input = null;
            UsbEndpoint output = null;
            for (int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) input = endpoint;
                else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) output = endpoint;
            }
            boolean cdc = candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
            boolean vendorSerial =
                    (device.getVendorId() == 0x0C26 || device.getVendorId() == 0x10C4)
                            && candidate.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
            // A data interface needs a bulk endpoint in each direction and either the CDC data
            // class or, for the two listed vendor IDs, the vendor-specific class. If there are
            // several bulk endpoints per direction, the last one found is used.
            if (input != null && output != null && (cdc || vendorSerial)) {
                interfaces.add(new UsbInterfaceEndpoints(control, candidate, input, output));
                // Cleared after pairing so one control interface joins at most one data interface;
                // a vendor interface with no COMM interface before it gets null.
                control = null;
            }
        }
        return interfaces;
    }

    public final String sendAndRead(int signature, int timeoutMillis, String command) {
        checkOwnerThread();
        // Stale bytes are drained first so they aren't taken as this command's reply.
        drainInput();
        writeAscii(command);
        checkOwnerThread();
        return readReply(
                timeoutMillis,
                new SemicolonCountRule(signature));
    }

    public final String readReply(int timeoutMillis, StringMatcher completion) {
        byte[] buffer = new byte[512];
        StringBuilder reply = new StringBuilder();
        long deadline = Clock.nowMillis() + timeoutMillis;
        int received = 0;
        while (Clock.nowMillis() < deadline) {
            checkInterrupted();
            // Each read waits at most 250 ms and at least 1 ms, so interruption is checked often.
            // For example, 900 ms left gives 250 and 30 ms left gives 30.
            int remaining = (int) Math.max(1, Math.min(250, deadline - Clock.nowMillis()));
            int read = readBytes(remaining, buffer);
            if (read <= 0) continue;
            received += read;
            // The cap counts raw bytes, including those filtered out below.
            if (received > 8192) {
                SpotClient.raiseIo("CAT reply exceeded 8192 bytes.");
                return null;
            }
            for (int i = 0; i < read; i++) {
                int character = buffer[i] & 0xff;
                // Only CR, LF, TAB and printable ASCII 32–126 are kept; the matcher then sees the
                // whole reply so far after each chunk.
                if (character == '\r' || character == '\n' || character == '\t'
                        || character >= 32 && character <= 126) {
                    reply.append((char) character);
                }
            }
            if (completion.matches(reply.toString())) break;
        }
        // On timeout whatever arrived is returned, possibly empty or partial, so callers must
        // check it themselves.
        return reply.toString();
    }

    public final int readBytes(int timeoutMillis, byte[] buffer) {
        checkOwnerThread();
        checkInterrupted();
        if (buffer.length == 0) return 0;
        int requested = buffer.length;
        // Clamped to at least 1 ms because a bulkTransfer timeout of 0 waits without limit.
        int result = Math.max(1, timeoutMillis);
        return connection.bulkTransfer(readEndpoint, buffer, requested, result);
    }

    /**
     * Waits up to timeoutMillis for the port. The holder keeps it until close() on its thread.
     */
    public final boolean tryAcquire(long timeoutMillis) {
        try {
            // A negative timeout becomes 0, a single immediate try. The lock is reentrant, so the
            // holding thread succeeds again and adds another hold.
            return access.tryLock(Math.max(0L, timeoutMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public final void close() {
        checkOwnerThread();
        // Drops every hold this thread has, however many tryAcquire calls it made; holds by other
        // threads are untouched.
        while (access.isHeldByCurrentThread()) {
            access.unlock();
        }
        if (cp210x) {
            // Drops DTR/RTS, releasing any RTS PTT, then sends 0 with the enable request that
            // setCp210xLine sent with 1. The results are unchecked so teardown continues.
            connection.controlTransfer(0x41, 0x07, 0x0300, dataInterface.getId(), null, 0, 1000);
            connection.controlTransfer(0x41, 0x00, 0x0000, dataInterface.getId(), null, 0, 1000);
        }
        if (controlInterface != null) connection.releaseInterface(controlInterface);
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    public final void setBaudRate(int baudRate) {
        checkOwnerThread();
        if (baudRate < 300 || baudRate > 115200) {
            SpotClient.raiseIo("Unsupported CAT baud rate " + baudRate + ".");
            return;
        }
        if (cp210x) {
            setCp210xLine(connection, dataInterface, baudRate);
        } else {
            // CDC line coding goes to the control interface, so without one the rate can't be set.
            if (controlInterface == null) {
                SpotClient.raiseIo(
                        "This USB serial interface cannot change its baud rate.");
                return;
            }
            setCdcBaudRate(connection, controlInterface, baudRate);
        }
        this.baudRate = baudRate;
    }

    // Discards pending input until 20 ms pass without data, for at most 200 ms.
    public final void drainInput() {
        checkOwnerThread();
        byte[] bytes = new byte[512];
        // Each read that returns data moves the quiet deadline to 20 ms after now, capped by the
        // hard deadline. Bytes at 5 ms end the drain near 25 ms, while a steady stream ends it at
        // 200 ms.
        long hardDeadline = Clock.nowMillis() + 200;
        long quietDeadline = Clock.nowMillis() + 20;
        while (Clock.nowMillis() < hardDeadline && Clock.nowMillis() < quietDeadline) {
            checkInterrupted();
            int timeout = (int) Math.max(1, Math.min(20, quietDeadline - Clock.nowMillis()));
            int read = connection.bulkTransfer(readEndpoint, bytes, bytes.length, timeout);
            if (read > 0) {
                quietDeadline = Math.min(hardDeadline, Clock.nowMillis() + 20);
            }
        }
    }

    public final String sendAndReadUntil(String command, int timeoutMillis, String... terminators) {
        checkOwnerThread();
        // Same sequence as sendAndRead, but the read finishes once TerminatorMatcher sees one of
        // the terminators.
        drainInput();
        writeAscii(command);
        return readReply(
                timeoutMillis,
                new TerminatorMatcher(terminators, 1));
    }

    public final void write(byte[] bytes) {
        checkOwnerThread();
        checkInterrupted();
        int attempts = 3;
        int result = -1;
        // Up to three attempts. Only negative results are retried, after 40 and then 80 ms, while
        // a short non-negative write stops at once. For example, -1, -1, -1 reports "wrote -1 of
        // N".
        for (int attempt = 0; attempt <= attempts - 1; attempt++) {
            checkInterrupted();
            result = connection.bulkTransfer(writeEndpoint, bytes, bytes.length, 1000);
            if (result == bytes.length) return;
            if (result >= 0 || attempt == attempts - 1) break;
            try {
                Thread.sleep(40L * (attempt + 1));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                SpotClient.raiseIoCause("CAT write retry interrupted.", exception);
                return;
            }
        }
        SpotClient.raiseIo("CAT write failed after retries: wrote " + result + " of "
                + bytes.length + " bytes.");
    }

    public final void writeAscii(String command) {
        write(command.getBytes(StandardCharsets.US_ASCII));
    }
}
