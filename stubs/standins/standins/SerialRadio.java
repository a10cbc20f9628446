package standins;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

import unnamed.UsbCatPort;

/**
 * Stand-in for a radio's USB serial CAT port, as the app's CAT code reaches it through UsbManager:
 * a CP210x UART (one vendor interface) or a CDC pair (control and data interfaces), each data
 * interface with a bulk IN and a bulk OUT endpoint. The bytes the app writes go to the radio
 * (receive); what the radio sends waits for the app's reads, which wait up to their timeout as a
 * USB bulk read does. The line settings the app sends are kept. Subclasses are the radios.
 */
public abstract class SerialRadio extends UsbDeviceConnection {
    public final UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    public final UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    public final UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
    public final UsbInterface data;
    public final boolean cp210x;
    /** Every byte the app wrote, in order. */
    public final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    /** The CDC line codings the app sent, 7 bytes each. */
    public final ByteArrayOutputStream lineCoding = new ByteArrayOutputStream();
    public volatile int baudRate;
    public volatile boolean closed;
    /** Most bytes one read returns, so that a reply can arrive split across reads. */
    public int readChunk = Integer.MAX_VALUE;
    private final ArrayDeque<Byte> input = new ArrayDeque<>();

    protected SerialRadio(boolean cp210x) {
        super(null);
        this.cp210x = cp210x;
        data = new UsbInterface(1, 0, "data",
                cp210x ? UsbConstants.USB_CLASS_VENDOR_SPEC : UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
    }

    /** The radio's answer to bytes the app wrote. */
    protected abstract void receive(byte[] bytes);

    /** Bytes the radio sends to the app. */
    protected final synchronized void send(byte... bytes) {
        for (byte b : bytes) input.add(b);
        notifyAll();
    }

    /** The interfaces of the radio's USB device. */
    public UsbInterface[] interfaces() {
        return cp210x ? new UsbInterface[] {data} : new UsbInterface[] {control, data};
    }

    /** The CAT port as the app opens it on this connection, for the drivers' own tests. */
    public UsbCatPort port() {
        return new UsbCatPort(this, cp210x ? null : control, data, in, out, cp210x);
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint == out) {
            wire.write(buffer, 0, length);
            byte[] bytes = new byte[length];
            System.arraycopy(buffer, 0, bytes, 0, length);
            receive(bytes);
            return length;
        }
        long until = System.currentTimeMillis() + timeout;
        try {
            for (long left = timeout; input.isEmpty() && left > 0; left = until - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        int count = 0;
        while (count < length && count < readChunk && !input.isEmpty()) buffer[count++] = input.poll();
        return count;
    }

    @Override
    public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // CDC SET_LINE_CODING (20h) and CP210x SET_BAUDRATE (1Eh) start with the rate, little-endian.
        if (buffer != null && length >= 4 && (request == 0x20 || request == 0x1E)) {
            baudRate = buffer[0] & 0xff | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
            if (request == 0x20) lineCoding.write(buffer, 0, length);
        }
        return Math.max(length, 0);
    }

    @Override
    public boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed;
    }

    @Override
    public boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
