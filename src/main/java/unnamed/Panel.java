/*
 * Holds the SWR sweep dialog's views and connects them to a SwrSweepController and a sweep-plan
 * source. startSweep records a request while holding the controller's lock and drops identical
 * repeats. When the radio is ready and a frequency is given, it hands the safety check to the
 * controller's executor. refreshUi takes a controller snapshot and repaints the status text and
 * colour, graph, progress, summary, restoration note and start button from it. close stops the
 * sweep, removes the pending dismiss callback, dismisses the dialog and drops every view
 * reference. After that, refreshUi returns early.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Platform dialog rendering for the safe SWR sweep feature. */
public final class Panel implements AutoCloseable {
    public AlertDialog dialog;
    public TextView frequencyText;
    public TextView statusText;
    public TextView summaryText;
    public TextView restorationText;
    public ProgressBar progressBar;
    public SwrGraphView graphView;
    public Button startButton;
    // Describes the point last tapped on the graph.
    public TextView selectionLabel;
    /**
     * close removes any queued post of this listener from the executor handler, so it cannot run
     * after teardown.
     */
    public final DispatchTask5 dismissListener = new DispatchTask5(5, this);
    public final Activity activity;
    public final ThemeColors theme;
    public final ActivityBinding dependencies;
    public final Handler executor;
    public final SwrSweepController sweepState;
    public final ReceiveHostAdapter sweepSource;
    // The frequency and readiness of the last recorded request, compared to drop identical repeats.
    public long lastFrequencyHz;
    public boolean lastRadioReady;
    /**
     * Created once with the screen density taken at construction, then used by refreshUi to style
     * the start button.
     */
    public final ButtonStyler painter;

    public Panel(
            final Activity activity,
            final ThemeColors theme,
            final ActivityBinding dependencies,
            final Handler executor,
            final SwrSweepController sweepState,
            final ReceiveHostAdapter sweepSource
    ) {
        // Only these three arguments are checked. The message is logged before the
        // NullPointerException is thrown.
        if (theme == null || dependencies == null || executor == null) {
            Log2.error("SWR sweep dialog dependencies are required.");
            throw new NullPointerException();
        }
        this.activity = activity;
        this.theme = theme;
        this.dependencies = dependencies;
        this.executor = executor;
        this.sweepState = sweepState;
        this.sweepSource = sweepSource;
        this.painter = new ButtonStyler(theme, activity.getResources().getDisplayMetrics().density);
    }


    @Override public void close() {
        // The sweep is stopped before the dialog is dismissed. The view fields are nulled last, so
        // refreshUi, which tests statusText and graphView, does nothing from then on.
        sweepState.stopSweep("Application closing; stopping and restoring SWR Sweep…");
        executor.removeCallbacks(dismissListener);
        // The dialog is copied into a local so the isShowing check and the dismiss act on the same
        // reference.
        final Dialog currentDialog = dialog;
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        dialog = null;
        frequencyText = null;
        statusText = null;
        summaryText = null;
        restorationText = null;
        progressBar = null;
        graphView = null;
        startButton = null;
    }

    /**
     * Records the current sweep request on the controller and, when the radio is ready and a
     * frequency is given, hands the safety check to the controller's executor.
     */
    public ActivationRequest startSweep(final long frequencyHz) {
        final SwrSweepController controller = sweepState;
        // A new plan is built on every call and compared with the controller's pending plan below.
        final SweepRequest plan = sweepSource.buildSweepPlan();
        // Readiness is computed outside the lock. It requires the bridge to be ready, no
        // transmission in progress, no TX lock and an idle transmit arbiter.
        final boolean radioReady = controller.control.bridge.isReady()
                && !controller.control.isTransmitting()
                && !controller.control.isTxLocked()
                && !controller.transmitArbiter.isBusy();
        // Each early exit breaks out of this labelled block, so every path ends at the single
        // snapshot return.
        request:
        {
            synchronized (controller) {
                // A closed controller or a running sweep leaves all state unchanged and just
                // returns the snapshot.
                if (controller.closed || controller.isRunning()) {
                    break request;
                }
                if (controller.requestRecorded) {
                    final SweepRequest previous = controller.pendingRequest;
                    // A plan matches when band, mode, target frequency and regulatory summary
                    // agree. When no earlier plan exists, it matches only if this plan is also null.
                    final boolean samePlan = previous != null
                            ? previous.band == plan.band && previous.mode == plan.mode
                                    && previous.targetFrequency == plan.targetFrequency
                                    && Objects.equals(previous.settings.summary(), plan.settings.summary())
                            : previous == plan;
                    // Example: the same plan at 14070000 Hz with the radio still ready returns at
                    // once. Generation, state and status message stay as they were, and no UI
                    // notification is sent.
                    if (samePlan && lastFrequencyHz == frequencyHz
                            && lastRadioReady == radioReady) {
                        break request;
                    }
                }
                controller.requestRecorded = true;
                controller.pendingRequest = plan;
                lastFrequencyHz = frequencyHz;
                lastRadioReady = radioReady;
                // Recording a request advances generation by one. Starting a check advances it
                // again. Example: 10 becomes 11 here and 12 below, and the check is tagged with
                // 12.
                controller.generation += 1L;
                controller.state = 1;
                controller.config = null;
                controller.statusMessage = "Requires a ready, idle radio and a valid operating frequency.";
                // While a check is already in progress, the request is stored but requestRecorded
                // is cleared. The next call is therefore not treated as a repeat, and no UI
                // notification is sent on this path.
                if (controller.checking) {
                    controller.requestRecorded = false;
                    break request;
                }
            }
            // When the radio is not ready, or the frequency is zero or negative, the controller
            // stays in state 1 with the requirement message and the UI is only notified.
            if (radioReady && frequencyHz > 0L) {
                final long generation;
                synchronized (controller) {
                    // These conditions are checked again because the lock was released between the
                    // two synchronized blocks.
                    if (controller.closed || controller.isRunning() || controller.checking) {
                        break request;
                    }
                    controller.checking = true;
                    generation = controller.generation += 1L;
                    controller.requestGeneration = generation;
                    controller.state = 2;
                    controller.statusMessage = "Checking radio sweep safety and regulatory plan…";
                }
                controller.notifyUi();
                Throwable failure;
                try {
                    // The submitted UiUpdate carries the plan and the generation captured above.
                    // Once it is queued, the block exits without changing state again.
                    controller.executor.execute(new UiUpdate(controller, plan, generation, 20));
                    break request;
                } catch (RuntimeException e) {
                    failure = e;
                } catch (LinkageError e) {
                    failure = e;
                }
                // The rollback clears checking and returns the controller to state 1, with a
                // message from describeError, so a later call can start a new check.
                synchronized (controller) {
                    controller.checking = false;
                    controller.state = 1;
                    controller.config = null;
                    controller.statusMessage = SwrSweepController.describeError(failure);
                }
                controller.notifyUi();
            } else {
                controller.notifyUi();
            }
        }
        // The result is the controller's current snapshot on every path, whether or not this call
        // changed anything.
        return sweepState.snapshot();
    }

    public int dpToPx(final int value) {
        // Scales by the current display density and rounds to the nearest pixel. Example: 4 dp at
        // density 2.75 gives 11 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void refreshUi() {
        // Returns before the views exist or after close has cleared them.
        if (statusText == null || graphView == null) return;
        final ActivationRequest snapshot = sweepState.snapshot();
        final List sweeps = snapshot.results;
        // The first entry of results is treated as the latest trace. It also drives the progress,
        // summary, restoration and button text below.
        final SweepRun latest = sweeps.isEmpty() ? null : (SweepRun) sweeps.get(0);
        final SweepPlan sweep = snapshot.config;
        // Without a config, the summary of a freshly built plan is shown instead of the full
        // description.
        frequencyText.setText(sweep == null
                ? sweepSource.buildSweepPlan().settings.summary()
                : descriptionLine(sweep));
        statusText.setText(snapshot.message);
        final boolean bandScanActive = latest != null && (latest.outcome == 5 || latest.outcome == 4);
        // The alert colour wins over active and idle. It is shown for state 7, or when the first
        // trace's outcome is 4 or 5.
        final int color = snapshot.state == 7 || bandScanActive
                ? theme.alertColor
                : (snapshot.isRunning() ? theme.activeColor : theme.idleColor);
        statusText.setTextColor(color);
        final SwrGraphView graph = graphView;
        graph.sweeps = sweeps;
        final SweepReading selected = graph.selectedPoint;
        if (selected != null) {
            // Keep the selection only while it is still one of the newest plotted points.
            boolean stillPlotted = false;
            if (!sweeps.isEmpty()) {
                // The comparison uses identity, so a reading with equal values from a newer trace
                // does not keep the selection.
                final Iterator iterator = ((SweepRun) graph.sweeps.get(0)).readings.iterator();
                while (iterator.hasNext()) {
                    if ((SweepReading) iterator.next() == selected) {
                        stillPlotted = true;
                        break;
                    }
                }
            }
            if (!stillPlotted) {
                graph.selectedPoint = null;
            }
        }
        if (graph.sweeps.isEmpty()) {
            graph.setContentDescription("SWR sweep graph. No readings yet.");
        } else {
            final SweepRun plotted = (SweepRun) graph.sweeps.get(0);
            final SweepReading minimum = plotted.lowestReading();
            // Only readings with hasReading are counted. The description states a fixed total of
            // 21 points, whatever the list size.
            int validCount = 0;
            for (final SweepReading point : (List<SweepReading>) plotted.readings) {
                if (point.hasReading) {
                    validCount++;
                }
            }
            graph.setContentDescription("SWR sweep graph. " + validCount + " valid of 21 points. "
                    + (minimum == null ? "No minimum available." : "Minimum ".concat(minimum.describe())));
        }
        graph.invalidate();
        // Progress equals the number of readings in the latest trace, or 0 when there is no trace.
        progressBar.setProgress(latest == null ? 0 : latest.readings.size());
        // Shows the description of the latest trace's last reading, or the tap hint when there is
        // no trace or it has no readings.
        summaryText.setText(latest == null || latest.readings.isEmpty()
                ? "Tap a plotted point to inspect actual RF frequency, median SWR, and power."
                : ((SweepReading) latest.readings.get(latest.readings.size() - 1)).describe());
        // The generic restoration promise is shown while there is no trace or its outcome is
        // 1.
        restorationText.setText(latest == null || latest.outcome == 1
                ? "Every exit path stops Tune, verifies RX, and restores frequency and mode."
                : (latest.report != null
                    ? "Restoration · " + latest.report.summary()
                    : "Restoration result unavailable."));
        if (startButton != null) {
            // The controller state is mapped to a phase. The button is enabled when isOneToFour
            // accepts the phase, and phase 4 takes style 3.
            final int phase = StationUtils.mapRadioStatusCode(snapshot.state);
            final boolean busy = phase == 4;
            // Any outcome other than 1 on the latest trace changes the label to the retest string.
            final boolean retest = latest != null && latest.outcome != 1;
            startButton.setText(StationUtils.radioServiceStringRes(phase,
                    retest ? R.string.swr_sweep_retest : R.string.swr_sweep_start));
            startButton.setEnabled(StationUtils.isOneToFour(phase));
            if (busy) {
                painter.styleButton(startButton, 3);
            } else if (snapshot.state == 3) {
                painter.styleButton(startButton, 1);
            } else {
                painter.styleButton(startButton, 2);
            }
        }
    }

    private static String descriptionLine(final SweepPlan sweep) {
        final SweepProfile constraints = sweep.constraints;
        // Builds three lines: band label and transmit mode, the settings summary, and the guard.
        // The lower guard bound is durationMs plus errorHz and the upper is lengthMs plus errorHz.
        // Example: durationMs 100, lengthMs 200 and errorHz 50 give −150/+250 Hz.
        return sweep.bandLimits.label + " · actual RF carrier · "
                + constraints.transmitMode + "\n"
                + sweep.settings.summary()
                + "\nOccupied guard −" + (constraints.durationMs + constraints.errorHz)
                + "/+" + (constraints.lengthMs + constraints.errorHz)
                + " Hz · " + constraints.tunerPolicy + " · up to 75 seconds";
    }

    public TextView createLabel(final float textSp, final int color) {
        final TextView view = new TextView(activity);
        // setTextSize with a bare float treats the value as sp. The padding is 4 dp at top and
        // bottom and none at the sides.
        view.setTextSize(textSp);
        view.setTextColor(color);
        view.setPadding(0, dpToPx(4), 0, dpToPx(4));
        return view;
    }

}
