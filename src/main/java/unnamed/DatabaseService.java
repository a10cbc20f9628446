package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The status line of a transmit slot in progress: refreshStatus redraws the operating screen's
 * status area, and formatStatus names a slot by its kind and its UTC start, the way the transmit
 * path reports where it stands.
 */
public class DatabaseService {
    public final MainActivityBridge bridge;

    public DatabaseService(MainActivityBridge bridge) {
        this.bridge = bridge;
    }

    public void refreshStatus() {
        bridge.refreshStatus();
    }

    /** Kind 0 is a receive slot and 1 a transmit slot; a slot without a start (<= 0) is still pending. */
    public String formatStatus(int kind, long timestamp) {
        String label = kind == 1 ? "TX slot" : "RX slot";
        if (timestamp <= 0L) {
            return label + " pending";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return label + " " + format.format(new Date(timestamp)) + " UTC";
    }
}
