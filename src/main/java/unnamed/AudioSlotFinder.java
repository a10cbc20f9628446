/*
 * Collects captured audio windows into a shared spectrum history and shows clear-spot
 * recommendations in a dialog. analyzeObservation checks each captured block's length, capture
 * coverage and gap ratio while holding the history's lock. A block that passes is stored as a
 * spectrum tagged with its cycle parity, and the outcome is logged either way. canStartAnalysis
 * and updateButtonState gate the find-spot button on the closed and analyzing flags and on
 * transmit activity. showResultDialog clears analyzing, dismisses the dialog it is given, then
 * builds a dialog of recommendation buttons and hands it to showDialog; close shuts the executor
 * down and dismisses whatever dialog is tracked.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates the Find Spot button, FFT observations, and result dialog.
 */
public final class AudioSlotFinder implements AutoCloseable {

    public final Activity activity;
    public final ThemeColors settings;
    public final SpotTracker analyzer;
    public final ReceiveHostAdapter host;
    /**
     * Holds one worker thread with a queue of two, so a task offered while one runs and two wait
     * is refused by AbortPolicy with a RejectedExecutionException.
     */
    public final ThreadPoolExecutor executor;
    /**
     * Guards the observation field; close clears it under this lock.
     */
    public final Object observationLock = new Object();

    public ImageView findSpotButton;
    /**
     * The dialog currently tracked: showDialog replaces it, showResultDialog clears it when it
     * matches, and close dismisses it.
     */
    public AlertDialog dialog;
    public DecodeJob observation;
    /**
     * Set by close and never cleared in this class; every entry point checks it before doing UI
     * work.
     */
    public volatile boolean closed;
    public volatile boolean analyzing;
    public boolean dialogPending;

    public AudioSlotFinder(
            Activity activity,
            ThemeColors settings,
            SpotTracker analyzer,
            ReceiveHostAdapter host
    ) {
        // Only settings and analyzer are checked; activity and host are stored as given. The throw
        // null raises a NullPointerException if fail returns normally.
        if (settings == null || analyzer == null) {
            Failures.fail("Audio-slot finder dependencies are required.");
            throw null;
        }
        this.activity = activity;
        this.settings = settings;
        this.analyzer = analyzer;
        this.host = host;
        // Core and maximum size are both 1 with zero keep-alive, so queued tasks run one at a time
        // in submission order.
        executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2),
                new NamedThreadFactory(0),
                new java.util.concurrent.ThreadPoolExecutor.AbortPolicy()
        );
    }

    @Override
    public void close() {
        // Flags are set first so that a concurrent showResultDialog or updateButtonState sees the
        // finder as closed.
        closed = true;
        analyzing = false;
        synchronized (observationLock) {
            observation = null;
        }
        // shutdownNow interrupts a running task and drops queued ones.
        executor.shutdownNow();
        // The field is cleared before dismissing; a failure while dismissing is swallowed so that
        // close still releases the button reference.
        AlertDialog currentDialog = dialog;
        dialog = null;
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
        findSpotButton = null;
    }

    public void updateButtonState() {
        // No button is attached yet, or close has released it.
        if (findSpotButton == null) {
            return;
        }
        boolean enabled = !closed && !analyzing && !host.activity.transmitActive;
        findSpotButton.setEnabled(enabled);
        // An enabled button is drawn nearly opaque (0.94), and a disabled one faded (0.36).
        findSpotButton.setAlpha(enabled ? 0.94f : 0.36f);
        // When analyzing, the in-progress text wins even if transmitting too; a closed but idle
        // finder gets the transmitting text.
        findSpotButton.setContentDescription(enabled
                ? "Find clear audio spot"
                : analyzing
                ? "Clear audio spot analysis in progress"
                : "Find clear audio spot unavailable while transmitting");
    }

    public void analyzeObservation(DecodeJob capturedObservation) {
        AudioSample block = capturedObservation.sample;
        // Tail samples are excluded and the count is floored at zero: 12000 samples with a
        // 500-sample tail give 11500 usable.
        long usableSamples = Math.max(0L, block.sampleCount - block.tailSamples);
        short[] samples = block.samples;
        long capturedSamples = block.headSamples;
        long gapSamples = block.middleSamples;
        FtMode mode = capturedObservation.mode;
        // Parity comes from the cycle index: a timestamp of 45 with cycleLength 15 gives index 3.
        OperatorId parity = BelletoUtils.parityOf(
                Math.floorDiv(capturedObservation.timestamp, mode.cycleLength));
        ChannelScanner history = analyzer.windowAnalyzer;
        ObservationResult result;
        // Windows and counters are read and written only while holding the history's monitor, so
        // checks and updates stay consistent with each other.
        synchronized (history) {
            // Spectra retained for another mode are discarded.
            if (history.mode != mode) {
                // Counters are reset along with the windows so that the totals describe only the
                // current mode.
                history.windows.clear();
                history.accepted = 0L;
                history.rejected = 0L;
                history.ignoredTx = 0L;
                history.lastReject = "none";
                history.mode = mode;
            }
            // Bounded by the array length, so the spectrum never reads past the samples and the
            // int cast cannot overflow.
            int length = (int) Math.max(0L, Math.min(samples.length, usableSamples));
            // 8192 samples is the minimum that fills one FFT frame.
            if (length < 8192) {
                result = reject(history, "window shorter than one FFT frame");
            } else {
                // Coverage compares the head count with the usable length: 8500 of 10000 gives
                // 0.85, rejected as "capture coverage 85%".
                double coverage = (double) Math.min(capturedSamples, length) / Math.max(1, length);
                if (coverage < 0.9) {
                    result = reject(history, String.format(Locale.US, "capture coverage %.0f%%",
                            Double.valueOf(coverage * 100.0)));
                } else {
                    // Gaps above 1% reject the window: 120 gap samples in 10000 give 1.2%, logged
                    // as "capture gaps 1.2%".
                    double gapRatio = (double) gapSamples / Math.max(1, length);
                    if (gapRatio > 0.01) {
                        result = reject(history, String.format(Locale.US, "capture gaps %.1f%%",
                                Double.valueOf(gapRatio * 100.0)));
                    } else {
                        double[] spectrum = ChannelScanner.computeSpectrum(samples, length);
                        history.windows.addLast(new ScanWindow(parity, spectrum));
                        // Only the eight most recent spectra are retained.
                        while (history.windows.size() > 8) {
                            history.windows.removeFirst();
                        }
                        // lastReject is reset so that it always reflects the most recent window's
                        // outcome.
                        history.accepted += 1L;
                        history.lastReject = "none";
                        result = new ObservationResult(true, history.windows.size(), "accepted");
                    }
                }
            }
        }
        // Logging happens after the lock is released and covers accepted and rejected windows
        // alike.
        host.logMessage("Audio slot observation: accepted=" + result.accepted + " retained="
                + result.retained + " detail='" + result.detail + "' "
                + analyzer.describeSamples(capturedObservation.mode,
                ((MainPanelController) host.activity.ui.mainPanel).getTxOffset()));
    }

    /** Counts a rejected window and keeps its reason; the caller holds the history's lock. */
    private static ObservationResult reject(ChannelScanner history, String reason) {
        history.rejected += 1L;
        history.lastReject = reason;
        return new ObservationResult(false, history.windows.size(), reason);
    }

    /**
     * Returns false silently when closed or the activity is gone, but shows a toast when a run is
     * already under way; it does not set analyzing itself.
     */
    public boolean canStartAnalysis() {
        if (closed || host.isActivityGone()) {
            return false;
        }
        if (analyzing) {
            Toast.makeText(activity, R.string.audio_slot_already_running, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    public void showResultDialog(
            AlertDialog resultDialog,
            FtMode mode,
            RxParityMode parity,
            String icon,
            String body,
            List<Recommendation> recommendations,
            Throwable error
    ) {
        // analyzing is cleared and the button refreshed before any early return, so the button
        // never stays locked by a finished run.
        analyzing = false;
        updateButtonState();
        if (closed || host.isActivityGone()) {
            return;
        }
        // Whether the given dialog was still showing decides what follows: a dialog the user
        // already closed still gets the log line but no toast or result dialog.
        boolean showing = resultDialog.isShowing();
        if (showing) {
            resultDialog.dismiss();
        }
        // The field is cleared only if it still tracks this dialog, so a newer dialog stays
        // tracked.
        if (dialog == resultDialog) {
            dialog = null;
        }
        // On error the outcome is logged, and the user sees a toast only if the dialog had been
        // open.
        if (error != null) {
            host.logMessage("Audio slot dialog failed safely: "
                    + error.getClass().getSimpleName() + ": " + error.getMessage());
            if (showing) {
                Toast.makeText(activity, R.string.audio_slot_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        host.logMessage("Audio slot dialog: ".concat(body));
        if (!showing) {
            return;
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(
                host.getRadioBand(12),
                host.getRadioBand(8),
                host.getRadioBand(12),
                host.getRadioBand(8)
        );
        panel.setBackgroundColor(settings.surfaceAlt);
        TextView waterfall = ((MainPanelController) host.activity.ui.mainPanel).createLabel(icon);
        waterfall.setTextSize(16f);
        waterfall.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(waterfall);
        // With no recommendations the dialog still opens, with the needs-windows text and only a
        // Close button.
        String explanation = recommendations.isEmpty()
                ? activity.getString(R.string.audio_slot_needs_windows)
                : activity.getString(R.string.audio_slot_explanation, mode.label);
        TextView statusView = ((MainPanelController) host.activity.ui.mainPanel).createLabel(explanation);
        statusView.setTextColor(settings.secondaryText);
        statusView.setPadding(
                host.getRadioBand(2),
                host.getRadioBand(6),
                host.getRadioBand(2),
                host.getRadioBand(8)
        );
        panel.addView(statusView);
        // The dialog is created before the buttons so that each click listener can be given it.
        AlertDialog dictationDialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.audio_slot_title, parity.label))
                .setView(panel)
                .setNegativeButton(R.string.action_close, null)
                .create();
        for (Recommendation recommendation : recommendations) {
            Button choice = new Button(activity);
            String replyLabel = recommendation.label;
            // Rank 1 at 1500 Hz with a 200 Hz opening and 3 windows reads "1.  1500 Hz  ·  200 Hz
            // opening  ·  label  ·  3 windows".
            choice.setText(recommendation.rank + ".  " + recommendation.frequencyHz + " Hz  \u00b7  "
                    + recommendation.openingHz + " Hz opening  \u00b7  " + replyLabel
                    + "  \u00b7  " + recommendation.windowCount + " windows");
            choice.setContentDescription(activity.getString(
                    R.string.audio_slot_recommendation_detail,
                    recommendation.rank,
                    recommendation.frequencyHz,
                    recommendation.openingHz,
                    replyLabel));
            ((MainPanelController) host.activity.ui.mainPanel).styleButton(choice, 2);
            choice.setOnClickListener(new ActionClickListener(this, dictationDialog,
                    recommendation, 2));
            panel.addView(choice);
        }
        showDialog(dictationDialog);
    }

    public void showDialog(AlertDialog resultDialog) {
        // A different dialog still on screen is dismissed before the new one is tracked; the same
        // dialog passed twice is not dismissed.
        AlertDialog currentDialog = dialog;
        if (currentDialog != null && currentDialog != resultDialog && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        dialog = resultDialog;
        // Listeners are attached before show() so that the show callback fires for this display.
        resultDialog.setOnShowListener(new DialogSetupListener(this, resultDialog, 1));
        resultDialog.setOnDismissListener(new DismissListener3(2, this, resultDialog));
        resultDialog.show();
        ((RuntimeServiceHub) host.activity.ui.services).showDialog(resultDialog);
    }
}
