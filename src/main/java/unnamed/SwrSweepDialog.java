package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SWR sweep dialog: the views it shows (frequency, status, progress over the 21 sweep
 * points, the graph, the summary and the restoration note) and the poll that keeps them in step
 * with the sweep controller while the dialog is open.
 */
public final class SwrSweepDialog {
    // The dialog re-reads the controller this often while it is showing.
    public static final long POLL_MS = 250L;

    public final Activity activity;
    public final ThemeColors theme;
    public final SwrSweepController sweep;
    public final SwrSweepController sweepController;
    public final ActivityBinding dependencies;
    public final ActivityBinding dialogTracker;
    public final Handler executor = new Handler(Looper.getMainLooper());
    public final Runnable pollTask = new PollTask(this);
    public Dialog dialog;
    public Button startButton;
    public TextView frequencyText;
    public TextView statusText;
    public TextView summaryText;
    public TextView restorationText;
    public ProgressBar progressBar;
    public SwrGraphView graphView;
    // Describes the point last tapped on the graph.
    public TextView selectionLabel;
    // Styles the dialog's buttons and fields in the theme's colours.
    public final ThemedWidgetStyler styler;

    public SwrSweepDialog(Activity activity, ThemeColors theme, SwrSweepController sweep, ActivityBinding dependencies) {
        this.activity = activity;
        this.theme = theme;
        this.sweep = sweep;
        this.sweepController = sweep;
        this.dependencies = dependencies;
        this.dialogTracker = dependencies;
        this.styler = new ThemedWidgetStyler(theme, activity.getResources().getDisplayMetrics().density);
    }

    public void styleButton(Button button, int emphasis) {
        styler.styleButton(button, emphasis);
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    public TextView createLabel(int sp, int color) {
        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setTextColor(color);
        return label;
    }

    /** Redraws the dialog from the controller's current state, on the UI thread. */
    public void refresh() {
        activity.runOnUiThread(new RefreshTask(this));
    }

    public void refreshUi() {
        int state;
        String message;
        SweepPlan plan;
        List runs;
        boolean running;
        synchronized (sweep) {
            state = sweep.state;
            message = sweep.statusMessage;
            plan = sweep.config;
            runs = new ArrayList(sweep.results);
            running = sweep.isRunning();
        }
        if (frequencyText != null) {
            frequencyText.setText(plan == null ? ""
                    : String.format(Locale.US, "Target %.6f MHz", plan.targetFrequency / 1_000_000.0d));
        }
        if (statusText != null) {
            statusText.setText(message == null ? "" : message);
        }
        int measured = 0;
        if (!runs.isEmpty() && runs.get(0) != null) {
            measured = ((SweepRun) runs.get(0)).readings.size();
        }
        if (progressBar != null) {
            progressBar.setProgress(measured);
        }
        if (graphView != null) {
            graphView.sweeps = runs;
            graphView.invalidate();
        }
        if (summaryText != null) {
            summaryText.setText(measured == 0 ? "" : measured + " of 21 points measured");
        }
        if (restorationText != null) {
            // State 7 is a failed sweep or a failed restore of the radio.
            restorationText.setText(state == 7 ? "Check the radio: its state may not have been restored." : "");
        }
        if (startButton != null) {
            startButton.setText(running ? "Stop" : "Start");
            startButton.setEnabled(running || state == 3);
        }
    }

    /**
     * The sweep's status for the radio's dial frequency, as the TX meter and tune buttons show it.
     * A ready plan is made for one band: with the radio on another band it no longer applies, and
     * the sweep reads as not checked yet (the controller's first state) until a new plan is made.
     */
    public ActivationRequest startSweep(long dialFrequencyHz) {
        ActivationRequest status = sweep.snapshot();
        if (status.state == 3 && status.config != null
                && status.config.bandLimits != Band.fromFrequency(dialFrequencyHz)) {
            return new ActivationRequest(1, "Open SWR Sweep to check radio and regulatory safety.", null, status.results);
        }
        return status;
    }

    /** Shows the description of the graph point the operator tapped. */
    public void showSelection(SweepReading point) {
        if (selectionLabel != null) {
            selectionLabel.setText(point.describe());
        }
    }

    /** Stops polling and closes the dialog if it is still showing. */
    public void close() {
        executor.removeCallbacks(pollTask);
        Dialog current = dialog;
        dialog = null;
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    public static final class RefreshTask implements Runnable {
        public final SwrSweepDialog owner;

        public RefreshTask(SwrSweepDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.refreshUi();
        }
    }

    /** Refreshes and polls again while the dialog is showing. */
    public static final class PollTask implements Runnable {
        public final SwrSweepDialog owner;

        public PollTask(SwrSweepDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            Dialog current = owner.dialog;
            if (current == null || !current.isShowing()) {
                return;
            }
            owner.refreshUi();
            owner.executor.postDelayed(this, POLL_MS);
        }
    }
}
