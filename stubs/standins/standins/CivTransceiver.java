package standins;

import android.app.Application;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import unnamed.Clock;

/**
 * Stand-in for an Icom CI-V transceiver on its USB CAT port; ic7300() is an IC-7300 at its factory
 * address 94h behind its CP2102 UART, with its USB audio codec (RadioAudio). It hears every CI-V
 * frame on the bus (and echoes what it is sent, as the bus does), answers the frames sent to its
 * address: read ID, frequency and mode set and read, a state table of the settings the drivers
 * read and write (a command with its value sets it, the command alone reads it, an unknown one is
 * refused with FA), PTT, the Po, SWR and ALC meters, and the built-in tuner, which transmits its
 * carrier for tuneMillis and then stays on with the antenna matched. PTT changes are recorded.
 * attach() plugs it into the app's device: Robolectric's UsbManager lists it (permission granted)
 * and opens it as this connection, and AudioManager lists its codec.
 */
public class CivTransceiver extends SerialRadio {
    public final Map<String, int[]> state = new HashMap<>();
    public int address;
    public int reportedId;
    public boolean echo = true;
    /** The SWR meter (0..255) of the antenna while transmitting, and once the tuner has matched it. */
    public int swrMeter = 60;
    public int tunedSwrMeter = 12;
    public long tuneMillis = 2_000;
    /** PTT changes as {app clock ms, 1 keyed or 0 released}. */
    public final List<long[]> ptt = Collections.synchronizedList(new ArrayList<>());
    /** The radio's USB audio codec, once attached. */
    public RadioAudio audio;
    public UsbDevice device;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private volatile long tuneEnds;
    private boolean matched;

    public CivTransceiver(int address, boolean cp210x) {
        super(cp210x);
        this.address = address;
        this.reportedId = address;
        put(new int[] {0x03}, 0x00, 0x40, 0x07, 0x14, 0x00);   // 14.074 MHz
        put(new int[] {0x04}, 0x01, 0x01);                     // USB, FIL1
        put(new int[] {0x1A, 0x06}, 0x00, 0x00);               // data mode off
        put(new int[] {0x0F}, 0x00);                           // simplex
        put(new int[] {0x21, 0x01}, 0x00);                     // RIT off
        put(new int[] {0x21, 0x02}, 0x00);                     // XIT off
        put(new int[] {0x1C, 0x00}, 0x00);                     // receive
        put(new int[] {0x1C, 0x01}, 0x00);                     // tuner bypassed
        put(new int[] {0x16, 0x46}, 0x00);                     // VOX off
        put(new int[] {0x14, 0x0A}, 0x01, 0x28);               // RF power 128
    }

    /** An IC-7300 as a new operator brings it: on 20 m in plain USB, its DATA MOD source the mic. */
    public static CivTransceiver ic7300() {
        CivTransceiver rig = new CivTransceiver(0x94, true);
        rig.put(new int[] {0x1A, 0x05, 0x00, 0x67}, 0x00);        // DATA1 MOD: MIC
        rig.put(new int[] {0x1A, 0x05, 0x00, 0x60}, 0x01, 0x28);  // USB AF output level
        rig.put(new int[] {0x1A, 0x05, 0x00, 0x65}, 0x01, 0x28);  // USB MOD level
        return rig;
    }

    public void put(int[] command, int... value) {
        state.put(Arrays.toString(command), value);
    }

    public int[] value(int... command) {
        return state.get(Arrays.toString(command));
    }

    public boolean keyed() {
        return value(0x1C, 0x00)[0] != 0 || tuning();
    }

    private boolean tuning() {
        if (tuneEnds == 0) return false;
        if (System.currentTimeMillis() < tuneEnds) return true;
        tuneEnds = 0;
        matched = true;
        put(new int[] {0x1C, 0x01}, 0x01);
        return false;
    }

    /** Plugs the radio into the app's device: its USB CAT port and its USB audio codec. */
    public CivTransceiver attach() {
        Application app = RuntimeEnvironment.getApplication();
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces((Parcelable[]) interfaces());
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs",
                "CP2102 USB to UART Bridge Controller", "1.0", new UsbConfiguration[] {configuration}, "",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        StandInShadows.radios.put(device, this);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        audio = new RadioAudio();
        audio.attach(app);
        return this;
    }

    @Override
    protected synchronized void receive(byte[] bytes) {
        if (echo) send(bytes);
        for (byte b : bytes) {
            frame.write(b);
            if ((b & 0xff) != 0xFD) continue;
            byte[] f = frame.toByteArray();
            frame.reset();
            int start = 0;
            while (start + 1 < f.length && ((f[start] & 0xff) != 0xFE || (f[start + 1] & 0xff) != 0xFE)) start++;
            if (f.length - start < 6 || (f[start + 2] & 0xff) != address || (f[start + 3] & 0xff) != 0xE0) continue;
            int[] body = new int[f.length - start - 5];
            for (int i = 0; i < body.length; i++) body[i] = f[start + 4 + i] & 0xff;
            answer(body);
        }
    }

    /** Answers one command sent to this radio; a test's radio overrides it to add a fault. */
    protected void answer(int[] body) {
        // The tuner's carrier ends on its own time, whichever state is asked first.
        tuning();
        switch (body[0]) {
            case 0x19 -> reply(0x19, 0x00, reportedId);
            case 0x05 -> {
                put(new int[] {0x03}, Arrays.copyOfRange(body, 1, body.length));
                reply(0xFB);
            }
            case 0x06 -> {
                put(new int[] {0x04}, Arrays.copyOfRange(body, 1, body.length));
                reply(0xFB);
            }
            case 0x15 -> {
                boolean keyed = keyed();
                int raw = body.length != 2 ? -1
                        : body[1] == 0x11 ? (keyed ? powerMeter() : 0)
                        : body[1] == 0x12 ? (keyed ? (matched ? tunedSwrMeter : swrMeter) : 0)
                        : body[1] == 0x13 ? 0 : -1;
                if (raw < 0) reply(0xFA);
                else reply(0x15, body[1], raw / 1000 << 4 | raw / 100 % 10, raw / 10 % 10 << 4 | raw % 10);
            }
            default -> {
                if (body[0] == 0x1C && body.length == 2 && body[1] == 0x00) {
                    reply(0x1C, 0x00, keyed() ? 1 : 0);
                } else if (Arrays.equals(body, new int[] {0x1C, 0x01, 0x02})) {
                    // The tuner keys its carrier and tunes; tuning() ends it.
                    tuneEnds = System.currentTimeMillis() + tuneMillis;
                    put(new int[] {0x1C, 0x01}, 0x02);
                    reply(0xFB);
                } else if (body[0] == 0x07 && value(body) == null) {
                    reply(0xFB);
                } else {
                    if (body.length == 3 && body[0] == 0x1C && body[1] == 0x00 && (value(0x1C, 0x00)[0] != 0) != (body[2] != 0)) {
                        ptt.add(new long[] {Clock.nowMillis(), body[2] != 0 ? 1 : 0});
                    }
                    if (body.length == 3 && body[0] == 0x1C && body[1] == 0x01) matched &= body[2] != 0;
                    setOrRead(body);
                }
            }
        }
    }

    /** The state table: the longest stored command that starts the body is read, or set from the rest. */
    protected final void setOrRead(int[] body) {
        for (int length = body.length; length >= 1; length--) {
            int[] command = Arrays.copyOf(body, length);
            int[] value = value(command);
            if (value == null) continue;
            if (length == body.length) {
                int[] answer = Arrays.copyOf(command, length + value.length);
                System.arraycopy(value, 0, answer, length, value.length);
                reply(answer);
            } else {
                put(command, Arrays.copyOfRange(body, length, body.length));
                reply(0xFB);
            }
            return;
        }
        reply(0xFA);
    }

    /** The Po meter for the RF power setting: 143 reads 50 %, 213 full power. */
    private int powerMeter() {
        int[] setting = value(0x14, 0x0A);
        double percent = ((setting[0] >> 4) * 1000 + (setting[0] & 15) * 100 + (setting[1] >> 4) * 10 + (setting[1] & 15)) / 2.55;
        return (int) Math.round(percent <= 50 ? percent * 143 / 50 : 143 + (percent - 50) * 70 / 50);
    }

    /** A frame from this radio to the controller. */
    protected final void reply(int... body) {
        byte[] bytes = new byte[body.length + 5];
        bytes[0] = bytes[1] = (byte) 0xFE;
        bytes[2] = (byte) 0xE0;
        bytes[3] = (byte) address;
        for (int i = 0; i < body.length; i++) bytes[4 + i] = (byte) body[i];
        bytes[bytes.length - 1] = (byte) 0xFD;
        send(bytes);
    }
}
