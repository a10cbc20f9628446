package unnamed;

import android.content.SharedPreferences;

import app.belleto.app.MainActivity;

/**
 * The activity's automatic CQ (MainActivity.autoCq): the CQ worker that runs the cycles, the one
 * the TX coordinator holds as its worker. The "automatic CQ" shutdown step closes it.
 */
public class AutoCq {
    public final AutoCqController2 worker;
    public final MainActivity activity;

    public AutoCq(AutoCqController2 worker, MainActivity activity) {
        this.worker = worker;
        this.activity = activity;
    }

    /** Stops a CQ run that is under way, interrupting its worker, as the activity goes away. */
    public void close() {
        worker.close();
    }

    /**
     * The CQ run the settings call for now: the stored CQ template (cq_message) with the station's
     * call and four-character grid put in for {CALL} and {GRID}, keyed in the selected TX window of
     * the current mode on the radio's USB device and TX audio output, and at most cq_watchdog calls
     * (1 to 100, 20 when unset). A new AutoCqController holds the run and becomes the activity's
     * current one.
     */
    public CqPlan plan() {
        MainActivity activity = this.activity;
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        SharedPreferences preferences = activity.preferences;
        String grid = activity.stationProfile.grid();
        String message = RuntimeServiceHub.normalizeUpper(preferences.getString("cq_message", "CQ {CALL} {GRID}"))
                .replace("{CALL}", activity.stationProfile.callsign())
                .replace("{GRID}", grid.length() > 4 ? grid.substring(0, 4) : grid)
                .trim();
        int maxCalls = RuntimeServiceHub.clamp(preferences.getInt("cq_watchdog", 20), 1, 100);
        AutoCqController run = new AutoCqController();
        run.controller = new ReceiveHostAdapter(activity, 0);
        run.coordinator = activity.txCoordinator;
        run.waits = new CqDecisionState();
        run.radioSession = activity.radioSession;
        run.history = activity.spotTracker;
        activity.controllers.cqController = run;
        long now = binding.now();
        CqCycleRunner runner = new CqCycleRunner(run, binding.getUsbDevice(), binding.selectedTxDevice(),
                binding.currentMode(), binding.operatorId(), message, 1, maxCalls, now);
        return new CqPlan(maxCalls, runner, new CqTransmitSession(run, now, maxCalls));
    }
}
