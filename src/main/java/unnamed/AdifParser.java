package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers of the ADIF, database, USB and coroutine code: ADIF record parsing, the change
 * count of the last write, identity texts for logs, and bounded system properties.
 */
public final class AdifParser {
    private AdifParser() {
    }

    /**
     * The records of an ADIF text, each as its fields keyed by upper-cased name. A header (the text
     * up to EOH) is skipped; a field with an unreadable length is skipped; text after the last EOR
     * is not a record.
     */
    public static List<CaseInsensitiveFields> parseRecords(String adif) {
        ArrayList<CaseInsensitiveFields> records = new ArrayList<>();
        if (adif == null) return records;
        LinkedHashMap fields = new LinkedHashMap();
        int pos = 0;
        while (true) {
            int open = adif.indexOf('<', pos);
            if (open < 0) break;
            int close = adif.indexOf('>', open);
            if (close < 0) break;
            String[] spec = adif.substring(open + 1, close).split(":");
            String name = spec[0].trim().toUpperCase(Locale.US);
            pos = close + 1;
            if (name.equals("EOH")) {
                fields.clear();
                continue;
            }
            if (name.equals("EOR")) {
                if (!fields.isEmpty()) records.add(new CaseInsensitiveFields(fields));
                fields = new LinkedHashMap();
                continue;
            }
            if (spec.length < 2 || name.isEmpty()) continue;
            int length;
            try {
                length = Integer.parseInt(spec[1].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (length < 0) continue;
            int end = Math.min(adif.length(), pos + length);
            fields.put(name, adif.substring(pos, end));
            pos = end;
        }
        return records;
    }

    /** Rows changed by the last INSERT, UPDATE or DELETE on this connection. */
    public static int changeCount(Database database) {
        SqlStatement statement = database.prepare("SELECT changes()");
        try {
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    public static int getTotalChangedRows(Database database) {
        return changeCount(database);
    }

    public static int countChanges(Database database) {
        return changeCount(database);
    }

    /** The object's identity hash in hex, as in the default toString. */
    public static String toHexAddress(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    public static String identityHex(Object value) {
        return toHexAddress(value);
    }

    public static String identityHash(Object value) {
        return toHexAddress(value);
    }

    /** The value in double quotes, or null unquoted. */
    public static String quote(String value) {
        return value == null ? "null" : '"' + value + '"';
    }

    /**
     * Name, vendor and product id and product name of a USB device for the USB log, plus whether
     * the app may open it when a manager is given.
     */
    public static String describeDevice(UsbDevice device, UsbManager manager) {
        if (device == null) return "device=none";
        StringBuilder text = new StringBuilder("device=").append(device.getDeviceName())
                .append(String.format(Locale.US, "|vid=%04X|pid=%04X", device.getVendorId(), device.getProductId()));
        String product = device.getProductName();
        if (product != null) text.append("|product=").append(product);
        if (manager != null) text.append("|permission=").append(manager.hasPermission(device));
        return text.toString();
    }

    /**
     * A system property as a long held to min..max, or the default when it is not set. A value that
     * does not parse or lies outside the range is a configuration error.
     */
    public static long systemProp(String name, long defaultValue, long min, long max) {
        String text = System.getProperty(name);
        if (text == null) return defaultValue;
        long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + text + "'");
        }
        if (value < min || value > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".."
                    + max + ", but is '" + value + "'");
        }
        return value;
    }

    /**
     * An int system property of at least 1, or the default when it is not set. mask carries the
     * defaulted arguments of the original call and only selects the range 1..Integer.MAX_VALUE.
     */
    public static int readIntProperty(int defaultValue, int mask, String name) {
        return (int) systemProp(name, defaultValue, 1L, Integer.MAX_VALUE);
    }
}
