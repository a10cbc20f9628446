package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Small formatting, conversion and database helpers shared across the app. */
public class CallsignFormatter {

    /** Typed text made safe to use: control characters dropped, then trimmed. */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    /** Rows changed by the last write on this connection. */
    public static int changes(Database db) {
        SqlStatement statement = db.prepare("SELECT changes()");
        try {
            statement.step();
            return (int) statement.getLong(0);
        } finally {
            statement.close();
        }
    }

    public static int changedRowCount(Database db) {
        return changes(db);
    }

    public static int getChangedRowCount(Database db) {
        return changes(db);
    }

    /** The result of a write that was just stepped: how many rows it changed. */
    public static int finishWrite(Database db) {
        return changes(db);
    }

    /** One line for the diagnostics log: ids, name and whether the app may open the device. */
    public static String describeDevice(UsbDevice device, UsbManager manager) {
        if (device == null) {
            return "device=none";
        }
        boolean permission = manager != null && manager.hasPermission(device);
        return "vid=" + String.format(Locale.US, "%04x", device.getVendorId())
                + "|pid=" + String.format(Locale.US, "%04x", device.getProductId())
                + "|class=" + device.getDeviceClass()
                + "|interfaces=" + device.getInterfaceCount()
                + "|name=" + device.getDeviceName()
                + "|permission=" + permission;
    }

    public static String describeUsbDevice(UsbDevice device, UsbManager manager) {
        return describeDevice(device, manager);
    }

    /**
     * A short stand-in for a device key in logs (the key can carry a serial number): the first
     * eight hex digits of its SHA-256, or "none" for an empty key.
     */
    public static String shortKey(String key) {
        if (key == null || key.isEmpty()) {
            return "none";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String format(String key) {
        return shortKey(key);
    }

    /** True while an entry stamped timestampMillis is not older than cutoffSeconds (epoch seconds). */
    public static boolean isFresh(long timestampMillis, long cutoffSeconds) {
        return timestampMillis / 1000L >= cutoffSeconds;
    }

    /** Problems that keep a QSO from being saved or uploaded; empty when it is valid. */
    public static ArrayList findProblems(QsoRecord2 qso, long nowMillis) {
        return AdifParser.validateQso(qso, nowMillis);
    }

    public static ArrayList validate(QsoRecord2 qso, long nowMillis) {
        return findProblems(qso, nowMillis);
    }

    /** Radio power reading (0..255) as watts against the band's full-scale output. */
    public static double scaleToWatts(double maxWatts, int raw) {
        return maxWatts * Math.max(0, Math.min(255, raw)) / 255.0;
    }

    public static double scaleRawPower(double maxWatts, int raw) {
        return scaleToWatts(maxWatts, raw);
    }

    public static double powerToWatts(double maxWatts, int raw) {
        return scaleToWatts(maxWatts, raw);
    }

    /**
     * A tuning value from a system property: the default when unset, else the value, which must
     * parse and lie within min..max.
     */
    public static long systemProp(String name, long defaultValue, long min, long max) {
        String value;
        try {
            value = System.getProperty(name);
        } catch (SecurityException e) {
            value = null;
        }
        if (value == null) {
            return defaultValue;
        }
        long parsed;
        try {
            parsed = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < min || parsed > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + parsed + "'");
        }
        return parsed;
    }

    /** A full-size dialog window whose content keeps clear of the system bars and the keyboard. */
    public static void configure(Window window, LinearLayout root) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    /** An ADIF file of the QSOs: a header, then one record each. */
    public static String toAdif(List records) {
        StringBuilder adif = new StringBuilder();
        adif.append("ADIF export\n")
                .append(Clock.formatAdifField("ADIF_VER", "3.1.4"))
                .append(Clock.formatAdifField("PROGRAMID", "BelleTo"))
                .append("<EOH>\n");
        for (Object record : records) {
            adif.append(Clock.buildAdifRecord((QsoRecord2) record)).append('\n');
        }
        return adif.toString();
    }

    /** Identity hash in hex, as object descriptions in debug text use it. */
    public static String hexAddress(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    /**
     * Classifies the pending callers against the stored QSO log, as the hunter reads them: a
     * caller is eligible unless the log already holds a QSO with its call on the same band and UTC
     * day as the active TX slot for the same park (note) or summit (noteDetail), or for any
     * activation when the spot names none. Eligible callers come first, each group in the
     * pending order; rank is the position in the returned list, and reasons say why a caller is
     * not eligible.
     */
    public static List<CandidateRecord> withHistory(List<SpotRecord8> pending, ReceiveWindowHistory history,
            long activeTxSlot) {
        List<QsoRecord2> logged = history == null ? List.of() : history.snapshotEntries();
        long day = Math.floorDiv(activeTxSlot, 86_400_000L);
        ArrayList<SpotRecord8> eligible = new ArrayList<>();
        ArrayList<SpotRecord8> worked = new ArrayList<>();
        for (SpotRecord8 entry : pending) {
            Band band = Band.fromFrequency(entry.frequencyHz);
            boolean seen = false;
            for (QsoRecord2 qso : logged) {
                if (!Callsigns.same(qso.callsign, entry.call)
                        || Math.floorDiv(qso.startMillis, 86_400_000L) != day
                        || (band != null && qso.frequencyHz > 0L && Band.fromFrequency(qso.frequencyHz) != band)) {
                    continue;
                }
                boolean samePark = entry.note.isEmpty() || entry.note.equalsIgnoreCase(qso.theirPotaPark);
                boolean sameSummit = entry.noteDetail.isEmpty() || entry.noteDetail.equalsIgnoreCase(qso.theirSotaSummit);
                if (samePark && sameSummit) {
                    seen = true;
                    break;
                }
            }
            (seen ? worked : eligible).add(entry);
        }
        ArrayList<CandidateRecord> records = new ArrayList<>(pending.size());
        for (SpotRecord8 entry : eligible) {
            records.add(new CandidateRecord(entry, true, entry.call, List.of(), records.size()));
        }
        for (SpotRecord8 entry : worked) {
            records.add(new CandidateRecord(entry, false, entry.call,
                    List.of("already worked on this band today"), records.size()));
        }
        return records;
    }
    /**
     * The inventory's findings for one audio direction ("RX" or "TX"): "no audio device" when the
     * list is empty, else one line per device with its name and kind; when the session recorded an
     * audio device message (enumeration failed, so the list may be incomplete) it is added last.
     */
    public static List<String> audioFindings(String direction, List<AudioDeviceInfo> devices,
            DeviceSessionState routes) {
        ArrayList<String> findings = new ArrayList<>();
        if (devices == null || devices.isEmpty()) {
            findings.add(direction + ": no audio device");
        } else {
            for (AudioDeviceInfo device : devices) {
                findings.add(direction + ": " + AlignmentWindow.deviceName(device) + " (" + audioKind(device) + ")");
            }
        }
        Object session = routes == null ? null : routes.audioDeviceSession;
        if (session instanceof String && !((String) session).isEmpty()) {
            findings.add(direction + ": " + session);
        }
        return Collections.unmodifiableList(findings);
    }

    private static String audioKind(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB device";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB headset";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "built-in";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "Bluetooth";
            default:
                return "other";
        }
    }
}
