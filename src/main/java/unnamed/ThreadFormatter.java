package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * The initial values of the per-thread date formats (SimpleDateFormat is not thread-safe, so each
 * thread builds its own) and of the AP decode mode setting; kind picks which. Every format is UTC
 * with US digits, so log lines and slot times read the same on every device.
 */
public final class ThreadFormatter implements Supplier {
    public final int kind;

    public ThreadFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                // Diagnostic log lines: date and time to the millisecond.
                return utc("yyyy-MM-dd HH:mm:ss.SSS'Z'");
            case 1:
                return utc("HH:mm:ss.SSS'Z'");
            case 2:
                // Until the settings supply a mode, AP decodes are only shown (the recommended mode).
                return ApDecodeMode.SHOW_ONLY;
            case 4:
                return utc("HH:mm:ss'Z'");
            case 5:
                return utc("yyyy-MM-dd HH:mm:ss'Z'");
            default:
                throw new IllegalStateException("Unknown formatter kind " + kind);
        }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
