package unnamed;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Parsing of what the app receives from outside: LoTW report bodies and the USB device of a
 * system intent. pendingLog holds diagnostic text written before the diagnostic log exists; it is
 * taken and cleared under this class's lock.
 */
public final class Parsing {
    public static String pendingLog = "";

    private Parsing() {
    }

    /**
     * A LoTW QSL report: an ADIF text with a header and the end marker LoTW writes after the last
     * record. A body without the marker was cut off, and is refused rather than read as a short
     * report.
     */
    public static List<CaseInsensitiveFields> parseReport(byte[] body) throws IOException {
        String text = readHeader(body);
        if (!text.toLowerCase(Locale.US).contains("<app_lotw_eof>")) {
            throw new IOException("LoTW report is incomplete");
        }
        return AdifParser.parseRecords(text);
    }

    /**
     * The report of the account check: the query window is one second wide, so the report is
     * normally empty and only its header is required.
     */
    public static List<CaseInsensitiveFields> parseAccountReport(byte[] body) throws IOException {
        return AdifParser.parseRecords(readHeader(body));
    }

    /** The body as UTF-8 text, which must carry an ADIF header (up to EOH). */
    private static String readHeader(byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            throw new IOException("LoTW report is empty");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.toLowerCase(Locale.US).contains("<eoh>")) {
            throw new IOException("LoTW report has no ADIF header");
        }
        return text;
    }

    /** The UsbDevice an attach or detach intent carries, or null. */
    public static Parcelable usbDevice(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, android.hardware.usb.UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }
}
