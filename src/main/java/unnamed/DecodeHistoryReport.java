package unnamed;

import app.belleto.app.MainActivity;

import java.util.ArrayList;

/**
 * The decode history as the diagnostics report and the hunter's operating context read it, from
 * the activity's spot tracker: the receive windows it retains (and the newest of them), the audio
 * slot finder's window analysis and the adaptive timing of a mode. Without a tracker (before the
 * runtime attaches) nothing is retained.
 */
public final class DecodeHistoryReport {
    public final MainActivity activity;

    public DecodeHistoryReport(MainActivity activity) {
        this.activity = activity;
    }

    /** The slot finder's progress over both parities, with the TX offset it is judged against. */
    public String slotFinderStatus(FtMode mode, int txOffsetHz) {
        SpotTracker tracker = activity.spotTracker;
        if (tracker == null) {
            return "not started";
        }
        return tracker.describeProgress(mode, RxParityMode.BOTH) + " (TX offset " + txOffsetHz + " Hz)";
    }

    public int retainedWindowCount() {
        SpotTracker tracker = activity.spotTracker;
        return tracker == null ? 0 : tracker.recordCount();
    }

    public ArrayList<SpotWindow> recentWindows() {
        SpotTracker tracker = activity.spotTracker;
        return tracker == null ? new ArrayList<>() : tracker.copyRecords();
    }

    /**
     * The newest receive window the tracker keeps, or null before one is kept. The same window
     * object comes back until a newer one is recorded, so an operating context holding it stays
     * equal until then.
     */
    public SpotWindow currentWindow() {
        SpotTracker tracker = activity.spotTracker;
        if (tracker == null) {
            return null;
        }
        ArrayList<SpotWindow> windows = tracker.copyRecords();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    public String modeSummary(FtMode mode) {
        SpotTracker tracker = activity.spotTracker;
        return tracker == null ? "adaptiveDT unavailable" : tracker.adaptiveTimingStatus(mode);
    }
}
