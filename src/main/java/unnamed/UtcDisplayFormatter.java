package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The status strip's UTC clock format, HH:mm:ss in UTC. A SimpleDateFormat is not safe to share
 * between threads, so StationStatusBinder keeps one per thread.
 */
public final class UtcDisplayFormatter extends SimpleDateFormat {
    public UtcDisplayFormatter() {
        super("HH:mm:ss", Locale.US);
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
