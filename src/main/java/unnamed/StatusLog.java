package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics sink of the background stores: each line goes to the Android log and is kept, up to
 * a limit, for the diagnostics report.
 */
public final class StatusLog {
    public static final int LIMIT = 100;

    public final String tag;
    public final ArrayList<String> lines = new ArrayList<>();

    public StatusLog(String tag) {
        this.tag = tag;
    }

    public void append(String message) {
        synchronized (lines) {
            lines.add(message);
            while (lines.size() > LIMIT) {
                lines.remove(0);
            }
        }
        try {
            Log.w(tag, message);
        } catch (RuntimeException | LinkageError unused) {
        }
    }

    public void report(String message) {
        append(message);
    }

    public List<String> snapshot() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }
}
