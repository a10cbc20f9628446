/*
 * Runs a TX meter dialog made of a status line, a power meter, an SWR meter and Done, SWR Sweep,
 * Tune and Auto Tune buttons. show builds the views, opens the dialog, sizes it with updateLayout,
 * fills it with refreshMeters and posts refreshTask after 250 ms. refreshMeters reads both tune
 * workflows, turns their state changes into samples in meterSamples, derives window peaks and a
 * full scale for the meters, and restyles the buttons so that each workflow is locked while the
 * other runs. close stops both workflows and the sweep, cancels the poll and dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class TxMeterDialog implements AutoCloseable {
    public final Activity activity;
    public final ThemeColors palette;
    public final DialogManager dialogTracker;
    /**
     * Posts refreshTask; close cancels it.
     */
    public final UiPoster scheduler;
    /**
     * session.currentStatus() gives the rig model, read at show for the title and again on every
     * refresh.
     */
    public final SelectingSupplier radioSession;
    // The dial frequency, the band and the operating mode, read afresh on every refresh.
    public final LongSupplier radioBinding;
    /**
     * Supplies the requested Band; controllerHost below supplies the current FtMode.
     */
    public final Supplier radioHost;
    public final Supplier controllerHost;
    public final TuneWorkflow tuneController;
    public final TuneWorkflow autoTuneController;
    public final Panel swrSweepController;
    public final ReceiveHostAdapter preferences;
    public final ThemedWidgetStyler buttonStyler;
    /**
     * Holds a deque of SignalSample in state, the latest live power in timer and the latest live
     * SWR in context.
     */
    public final RadioStartupHelper meterSamples;
    public final DialogPollRunnable refreshTask;
    public AlertDialog dialog;
    public LinearLayout contentLayout;
    public LinearLayout meterRow;
    public TextView statusText;
    public PowerMeterView primaryMeter;
    public PowerMeterView secondaryMeter;
    public Button tuneButton;
    public Button autoTuneButton;
    public Button swrSweepButton;
    public Button doneButton;
    /**
     * The last state and changedAt seen for each workflow; a change in either one marks a
     * transition. Timestamps start at -1, so the first real snapshot counts as changed.
     */
    public int lastTuneState;
    public long lastTuneTimestamp;
    public int lastAutoTuneState;
    public long lastAutoTuneTimestamp;
    /**
     * True while a running workflow (state 6) reports a meter whose powerFullScale is not FALSE; a
     * null flag counts as true.
     */
    public boolean liveScale;
    // The end message of the last Tune or Auto Tune run that completed, shown once its peaks expire.
    public String endMessage = "";

    public TxMeterDialog(
            final Activity activity,
            final ThemeColors palette,
            final DialogManager dialogTracker,
            final UiPoster scheduler,
            final SelectingSupplier radioSession,
            final LongSupplier radioBinding,
            final Supplier radioHost,
            final Supplier controllerHost,
            final TuneWorkflow tuneController,
            final TuneWorkflow autoTuneController,
            final Panel swrSweepController,
            final ReceiveHostAdapter preferences
    ) {
        // The deque must exist before refreshMeters iterates meterSamples.state.
        final RadioStartupHelper samples = new RadioStartupHelper();
        samples.state = new ArrayDeque<>();
        this.meterSamples = samples;
        this.refreshTask = new DialogPollRunnable(this, 1);
        this.lastTuneTimestamp = -1L;
        this.lastAutoTuneTimestamp = -1L;
        // Logs, then throw null raises a NullPointerException when any core collaborator is
        // missing.
        if (palette == null
                || dialogTracker == null
                || scheduler == null
                || tuneController == null
                || autoTuneController == null
                || swrSweepController == null) {
            Log2.error("Radio meter dialog dependencies are required.");
            throw null;
        }
        this.activity = activity;
        this.palette = palette;
        this.dialogTracker = dialogTracker;
        this.scheduler = scheduler;
        this.radioSession = radioSession;
        this.radioBinding = radioBinding;
        this.radioHost = radioHost;
        this.controllerHost = controllerHost;
        this.tuneController = tuneController;
        this.autoTuneController = autoTuneController;
        this.swrSweepController = swrSweepController;
        this.preferences = preferences;
        this.buttonStyler = new ThemedWidgetStyler(palette, activity.getResources().getDisplayMetrics().density);
    }

    public static String formatWatts(final double value) {
        // Values within 0.01 of a whole number print without decimals, others with one: 20.004
        // gives "20 W" and 22.5 gives "22.5 W". Locale.US keeps the decimal mark a dot.
        return Math.abs(value - Math.rint(value)) < 0.01
                ? String.format(Locale.US, "%.0f W", value)
                : String.format(Locale.US, "%.1f W", value);
    }

    @SuppressWarnings("unchecked")
    public final void refreshMeters() {
        // The views exist only after show, so calls made before then do nothing.
        if (statusText == null || primaryMeter == null || secondaryMeter == null) {
            return;
        }
        final Band requestedBand = (Band) radioHost.get();
        final long bandVersion = radioBinding.getAsLong();
        final FtMode mode = (FtMode) controllerHost.get();
        // Both workflows re-check readiness against the current band, version and mode before
        // their snapshots are taken.
        tuneController.refreshReadiness(requestedBand, bandVersion, mode);
        autoTuneController.refreshReadiness(requestedBand, bandVersion, mode);
        final TuneStatus status = tuneController.snapshot();
        final TuneStatus autoTuneStatus = autoTuneController.snapshot();
        final int previousTuneState = lastTuneState;
        final boolean tuneStateChanged = status.state != previousTuneState;
        final boolean tuneTimestampChanged = status.changedAt != lastTuneTimestamp;
        if (tuneStateChanged || tuneTimestampChanged) {
            lastTuneState = status.state;
            lastTuneTimestamp = status.changedAt;
            // The unavailable dialog opens only on entering state 9, not when a state 9 snapshot
            // merely gets a new timestamp.
            if (tuneStateChanged && status.state == 9) {
                showTuneUnavailable(status.message);
            }
            final long nowMs = Clock.now();
            // A fresh state 6 reading that has a meter is sampled only when its scale flag allows
            // it; a FALSE flag turns liveScale off and drops the reading.
            if (status.state == 6
                    && tuneTimestampChanged
                    && status.meter != null) {
                liveScale = !Boolean.FALSE.equals(status.meter.powerFullScale);
                if (liveScale) {
                    meterSamples.recordSample(nowMs, status.meter);
                }
            } else if ((previousTuneState == 5 || previousTuneState == 6 || previousTuneState == 7)
                    && status.state != 5 && status.state != 6 && status.state != 7) {
                // Fires once, on the first snapshot outside states 5 to 7 that follows one inside
                // them.
                liveScale = false;
                // A completed run (8) leaves its final reading on the meters and its end message
                // in the status line; any other end puts the meters at rest.
                endMessage = status.state == 8 ? status.message : "";
                if (status.state == 8) {
                    meterSamples.recordSample(nowMs, status.meter);
                } else {
                    meterSamples.resetWindow(nowMs);
                }
            } else if (status.state == 5) {
                // Entering or refreshing state 5 clears the live power and SWR values and prunes
                // old samples, without recording anything.
                liveScale = false;
                meterSamples.timer = null;
                meterSamples.context = null;
                meterSamples.pruneSamples(nowMs);
            }
        }
        // Same handling for Auto Tune. Both workflows write the same liveScale, endMessage and
        // samples, so when both branches act in one pass, Auto Tune's writes come last.
        final int previousAutoTuneState = lastAutoTuneState;
        final boolean autoTuneStateChanged = autoTuneStatus.state != previousAutoTuneState;
        final boolean autoTuneTimestampChanged = autoTuneStatus.changedAt != lastAutoTuneTimestamp;
        if (autoTuneStateChanged || autoTuneTimestampChanged) {
            lastAutoTuneState = autoTuneStatus.state;
            lastAutoTuneTimestamp = autoTuneStatus.changedAt;
            if (autoTuneStateChanged && autoTuneStatus.state == 9) {
                showAutoTuneUnavailable(autoTuneStatus.message);
            }
            final long nowMs = Clock.now();
            if (autoTuneStatus.state == 6
                    && autoTuneTimestampChanged
                    && autoTuneStatus.meter != null) {
                liveScale = !Boolean.FALSE.equals(autoTuneStatus.meter.powerFullScale);
                if (liveScale) {
                    meterSamples.recordSample(nowMs, autoTuneStatus.meter);
                }
            } else if ((previousAutoTuneState == 5 || previousAutoTuneState == 6 || previousAutoTuneState == 7)
                    && autoTuneStatus.state != 5 && autoTuneStatus.state != 6 && autoTuneStatus.state != 7) {
                liveScale = false;
                endMessage = autoTuneStatus.state == 8 ? autoTuneStatus.message : "";
                if (autoTuneStatus.state == 8) {
                    meterSamples.recordSample(nowMs, autoTuneStatus.meter);
                } else {
                    meterSamples.resetWindow(nowMs);
                }
            } else if (autoTuneStatus.state == 5) {
                liveScale = false;
                meterSamples.timer = null;
                meterSamples.context = null;
                meterSamples.pruneSamples(nowMs);
            }
        }
        final RigModel descriptor = radioSession.session.currentStatus();
        final RigModel rig = descriptor == null ? RigModel.UNKNOWN : descriptor;
        // allowsCompletion decides whether the rig is treated as reporting real power readings.
        final boolean realPowerReadingSupported = LikelihoodProfile.forType(rig).allowsCompletion;
        // Pruning first keeps expired samples out of the peaks.
        meterSamples.pruneSamples(Clock.now());
        Double peakPower = null;
        Double peakSwr = null;
        // Peak power and peak SWR are the maxima over the remaining samples, skipping null values;
        // both stay null when the window is empty.
        for (final SignalSample sample : (ArrayDeque<SignalSample>) meterSamples.state) {
            final Double power = sample.power;
            final Double swr = sample.swr;
            if (power != null && (peakPower == null || power > peakPower)) {
                peakPower = sample.power;
            }
            if (swr != null && (peakSwr == null || swr > peakSwr)) {
                peakSwr = swr;
            }
        }
        final Double livePower = (Double) meterSamples.timer;
        final Double liveSwr = (Double) meterSamples.context;
        // The scale follows the window peak, else the live power, else 0.
        final double observedPeak = peakPower != null ? peakPower : livePower == null ? 0.0 : livePower;
        final long frequencyHz = radioBinding.getAsLong();
        // Base full-scale watts per rig model, stepped by the current frequency.
        final double scale = switch (rig.ordinal()) {
            case 0, 1 -> 7.5;
            case 2 -> 12.0;
            case 3, 4, 5, 8 -> 120.0;
            // For example, ordinal 6 gives 120 below 100 MHz, 60 from 100 MHz and 25 from 400 MHz;
            // unlisted ordinals get 10.
            case 6 -> frequencyHz >= 400_000_000L
                    ? 25.0
                    : frequencyHz >= 100_000_000L ? 60.0 : 120.0;
            case 7 -> frequencyHz >= 400_000_000L
                    ? 45.0
                    : frequencyHz >= 100_000_000L ? 60.0 : 120.0;
            case 9 -> frequencyHz >= 1_000_000_000L
                    ? 12.0
                    : frequencyHz >= 400_000_000L ? 90.0 : 120.0;
            case 10 -> frequencyHz >= 10_000_000_000L
                    ? 0.6
                    : frequencyHz >= 2_000_000_000L ? 2.5 : 12.0;
            case 11 -> 25.0;
            default -> 10.0;
        };
        // A peak above the base scale raises it to 110% of the peak, rounded up to a sixth of the
        // base. With scale 12 and a peak of 15, 110% is 16.5 and the step is 2; ceil(8.25) is 9,
        // so the scale becomes 18. A non-finite peak keeps the base, and both meters get this same
        // value.
        final double adaptiveScale = Double.isFinite(observedPeak) && observedPeak > scale
                ? Math.ceil(observedPeak * 1.10 / (scale / 6.0)) * (scale / 6.0)
                : scale;
        // missingValue is the text both meters receive for absent readings.
        final String missingValue = realPowerReadingSupported
                ? "Waiting for TX"
                : "Not reported by ".concat(rig.label);
        // With real readings, an absent live value is passed as 0.0 power and 1.0 SWR; without
        // them, null is passed together with missingValue.
        primaryMeter.setReadings(livePower != null ? livePower : realPowerReadingSupported ? 0.0 : null, peakPower, adaptiveScale, missingValue);
        final Double secondaryLiveValue = liveSwr != null ? liveSwr : realPowerReadingSupported ? Double.valueOf(1.0) : null;
        secondaryMeter.setReadings(secondaryLiveValue, peakSwr, adaptiveScale, missingValue);
        final Context c = activity;
        // Status precedence: unsupported rig, then live scale, then ready (or the completed run's
        // end message) when the window holds no peaks, then the last used scale.
        if (!realPowerReadingSupported) {
            statusText.setText(c.getString(R.string.tx_meter_unsupported, rig.label));
            statusText.setTextColor(palette.secondaryText);
        } else if (liveScale) {
            statusText.setText(c.getString(R.string.tx_meter_live_scale, formatWatts(adaptiveScale)));
            statusText.setTextColor(palette.danger);
        } else if (peakPower == null && peakSwr == null) {
            statusText.setText(endMessage.isEmpty() ? c.getString(R.string.tx_meter_ready) : endMessage);
            statusText.setTextColor(palette.secondaryText);
        } else {
            statusText.setText(c.getString(R.string.tx_meter_last_scale, formatWatts(adaptiveScale)));
            statusText.setTextColor(palette.primaryText);
        }
        if (tuneButton != null) {
            // mapOperatingStateCode turns the workflow state into the code that picks the label
            // and drives the enabled test.
            final int buttonCode = StationUtils.mapOperatingStateCode(status.state);
            tuneButton.setText(StationUtils.radioServiceStringRes(buttonCode, R.string.tx_meter_tune));
            tuneButton.setContentDescription(
                    status.message.isEmpty()
                            ? tuneButton.getText()
                            : tuneButton.getText() + ". " + status.message
            );
            // Tune is locked while Auto Tune is active and whenever isOneToFour rejects its code.
            final boolean enabled = !autoTuneStatus.isActive()
                    && StationUtils.isOneToFour(buttonCode);
            tuneButton.setEnabled(enabled);
            // Disabled buttons are dimmed to 0.62 alpha.
            tuneButton.setAlpha(enabled ? 1.0f : 0.62f);
            // The blink phase (blinkOn) gets the same tone 3 as state 9, so a running tune flashes; isActive() alone gets the orange
            // highlight.
            if (status.state == 9 || status.blinkOn) {
                styleButton(tuneButton, 3);
            } else if (status.isActive()) {
                tuneButton.setTextColor(palette.onHighlight);
                tuneButton.setBackground(buttonStyler.roundedBackground(
                        palette.orange, palette.borderStrong, dp(5)
                ));
            } else {
                styleButton(tuneButton, 2);
            }
        }
        // Styling precedence below: state 9 gets tone 3, an active run gets the orange highlight,
        // a matching completed run gets green, and anything else gets tone 2.
        if (autoTuneButton != null) {
            final boolean autoActive = autoTuneStatus.isActive();
            final long tunedFrequencyHz = autoTuneStatus.frequencyHz;
            final long currentFrequencyHz = radioBinding.getAsLong();
            final boolean readyAuto;
            // readyAuto is true only for a completed run (8) at the current nonzero dial frequency
            // in the current mode. For example, a run tuned at 14,074,000 Hz, with the dial still
            // there and the mode unchanged, shows green; moving the dial 1 kHz drops it.
            if (autoTuneStatus.state == 8 && currentFrequencyHz > 0L && tunedFrequencyHz == currentFrequencyHz) {
                final FtMode currentMode = (FtMode) controllerHost.get();
                readyAuto = (autoTuneStatus.state == 8 || autoTuneStatus.state == 9)
                        && currentFrequencyHz > 0L
                        && tunedFrequencyHz == currentFrequencyHz
                        && autoTuneStatus.mode == currentMode;
            } else {
                readyAuto = false;
            }
            final int buttonCode = StationUtils.mapOperatingStateCode(autoTuneStatus.state);
            autoTuneButton.setText(StationUtils.radioServiceStringRes(buttonCode, R.string.tx_meter_auto_tune));
            autoTuneButton.setContentDescription(
                    autoTuneStatus.message.isEmpty()
                            ? autoTuneButton.getText()
                            : autoTuneButton.getText() + ". " + autoTuneStatus.message
            );
            // Auto Tune is locked while Tune is active, mirroring the Tune rule.
            final boolean enabled = !status.isActive() && StationUtils.isOneToFour(buttonCode);
            autoTuneButton.setEnabled(enabled);
            autoTuneButton.setAlpha(enabled ? 1.0f : 0.62f);
            if (autoTuneStatus.state == 9) {
                styleButton(autoTuneButton, 3);
            } else if (autoActive) {
                autoTuneButton.setTextColor(palette.onHighlight);
                autoTuneButton.setBackground(buttonStyler.roundedBackground(
                        palette.orange, palette.borderStrong, dp(5)
                ));
            } else if (readyAuto) {
                autoTuneButton.setTextColor(palette.accentDark);
                autoTuneButton.setBackground(buttonStyler.roundedBackground(
                        palette.green, palette.borderStrong, dp(5)
                ));
            } else {
                styleButton(autoTuneButton, 2);
            }
        }
        if (swrSweepButton != null) {
            // The sweep status is requested afresh on each refresh with the current frequency, and
            // its state is mapped through mapRadioStatusCode rather than the tune mapping.
            final ActivationRequest sweepStatus = swrSweepController.startSweep(radioBinding.getAsLong());
            final int buttonCode = StationUtils.mapRadioStatusCode(sweepStatus.state);
            // The sweep is locked while either tune workflow is active.
            final boolean enabled = StationUtils.isOneToFour(buttonCode) && !status.isActive() && !autoTuneStatus.isActive();
            swrSweepButton.setText(StationUtils.radioServiceStringRes(buttonCode, R.string.tx_meter_swr_sweep));
            swrSweepButton.setEnabled(enabled);
            swrSweepButton.setAlpha(enabled ? 1.0f : 0.62f);
            // The description always appends the sweep message, even when that message is empty.
            swrSweepButton.setContentDescription(swrSweepButton.getText() + ". " + sweepStatus.message);
            styleButton(swrSweepButton, 2);
        }
    }

    public final void updateLayout() {
        // Returns early until the dialog is built and showing, so this must run after
        // dialog.show().
        if (dialog == null || !dialog.isShowing() || contentLayout == null) {
            return;
        }
        final Context c = activity;
        // Landscape when the width exceeds the height: the meters sit side by side, while in
        // portrait they are stacked.
        final boolean horizontal = c.getResources().getDisplayMetrics().widthPixels
                > c.getResources().getDisplayMetrics().heightPixels;
        if (meterRow != null) {
            meterRow.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        if (primaryMeter != null && secondaryMeter != null) {
            applyMeterParams(primaryMeter, horizontal);
            applyMeterParams(secondaryMeter, horizontal);
        }
        // Content height is the screen height minus 150 dp, clamped to 320–620 dp. At density 2
        // with a 1600 px screen height, 1300 px is capped to 1240 px; with an 800 px height, 500
        // px is raised to 640 px.
        final int maxHeight = Math.min(Math.max(dp(320), c.getResources().getDisplayMetrics().heightPixels - dp(150)), dp(620));
        final ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // Existing params are changed in place, and new ones are created only when none exist;
        // setLayoutParams runs either way so that the new size takes effect.
        final ViewGroup.LayoutParams next = params == null
                ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight)
                : params;
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = maxHeight;
        }
        contentLayout.setLayoutParams(next);
        if (dialog.getWindow() != null) {
            // The window spans the full width and wraps the content's height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void applyMeterParams(final View view, final boolean horizontal) {
        // Each meter takes weight 1 with zero size along the row's axis, so the two split the row
        // evenly.
        final LinearLayout.LayoutParams next = horizontal
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        next.setMargins(dp(4), dp(4), dp(4), dp(4));
        view.setLayoutParams(next);
    }

    public final void show() {
        // Does nothing while a dialog is already showing or the activity is finishing or
        // destroyed; after close, a new dialog is built from scratch.
        if (dialog != null && dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final RigModel descriptor = radioSession.session.currentStatus();
        final RigModel selectedRig = descriptor == null ? RigModel.UNKNOWN : descriptor;
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(10), dp(6), dp(10), dp(8));
        contentLayout.setBackgroundColor(palette.surfaceAlt);
        statusText = new TextView(activity);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setTextSize(15);
        statusText.setPadding(dp(4), dp(3), dp(4), dp(6));
        contentLayout.addView(statusText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        meterRow = new LinearLayout(activity);
        meterRow.setGravity(Gravity.CENTER);
        primaryMeter = new PowerMeterView(activity, palette, 1);
        secondaryMeter = new PowerMeterView(activity, palette, 2);
        meterRow.addView(primaryMeter);
        meterRow.addView(secondaryMeter);
        // The meter row takes the remaining height through weight 1.
        contentLayout.addView(meterRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        final LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        tuneButton = new Button(activity);
        tuneButton.setId(R.id.tx_meter_tune);
        tuneButton.setText(R.string.tx_meter_tune);
        // Each button gets a TuneActionListener with its own code: 1 for Tune, 2 for Auto Tune, 3
        // for SWR Sweep and 4 for Done.
        tuneButton.setOnClickListener(new TuneActionListener(this, 1));
        autoTuneButton = new Button(activity);
        autoTuneButton.setId(R.id.tx_meter_auto_tune);
        autoTuneButton.setText(R.string.tx_meter_auto_tune);
        autoTuneButton.setOnClickListener(new TuneActionListener(this, 2));
        swrSweepButton = new Button(activity);
        swrSweepButton.setId(R.id.tx_meter_swr_sweep);
        swrSweepButton.setText(R.string.tx_meter_swr_sweep);
        swrSweepButton.setOnClickListener(new TuneActionListener(this, 3));
        doneButton = new Button(activity);
        doneButton.setId(R.id.tx_meter_done);
        doneButton.setText(R.string.action_done);
        doneButton.setOnClickListener(new TuneActionListener(this, 4));
        // Done is styled once here; the other three buttons are restyled on every refresh.
        styleButton(doneButton, 1);
        // Row order from left to right: Done, SWR Sweep, Tune, Auto Tune.
        buttonRow.addView(doneButton, buttonLayoutParams());
        buttonRow.addView(swrSweepButton, buttonLayoutParams());
        buttonRow.addView(tuneButton, buttonLayoutParams());
        buttonRow.addView(autoTuneButton, buttonLayoutParams());
        contentLayout.addView(buttonRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // The title uses the rig label read when the dialog opens and is not updated later.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.tx_meter_dialog_title, selectedRig.label))
                .setView(contentLayout)
                .create();
        dialog.setOnShowListener(new DialogShowListener2(this, dialog, 3));
        dialog.setOnDismissListener(new DismissListener3(14, this, dialog));
        // Order matters: show must come before updateLayout, which returns unless the dialog is
        // showing; then one immediate refresh runs, followed by the first poll after 250 ms.
        dialog.show();
        trackDialog(dialog);
        updateLayout();
        refreshMeters();
        scheduler.postDelayed(refreshTask, 250L);
    }

    public final LinearLayout.LayoutParams buttonLayoutParams() {
        // Zero width with weight 1 gives the four buttons equal widths.
        final LinearLayout.LayoutParams next = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        next.setMargins(dp(2), dp(2), dp(2), dp(2));
        return next;
    }

    public final void styleButton(final Button button, final int tone) {
        // Overrides some of the styler's settings afterwards: 12 sp text, no minimum width so four
        // buttons fit in a row, and a 48 dp minimum height.
        buttonStyler.styleButton(button, tone);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(4), dp(3), dp(4), dp(3));
    }

    public final void showAutoTuneUnavailable(final String message) {
        // A separate alert whose Done button only closes it; refreshMeters opens it on entering
        // state 9, and showPreflightError opens it for a non-empty startTune message.
        final AlertDialog next = new AlertDialog.Builder(activity)
                .setTitle(R.string.tx_meter_auto_tune_unavailable_title)
                .setMessage(message)
                .setPositiveButton(R.string.action_done, null)
                .create();
        next.setOnShowListener(new DialogShowListener2(this, next, 2));
        next.show();
        trackDialog(next);
    }

    public final void showPreflightError(
            final Band requestedBand,
            final long requestedAt,
            final long bandVersion
    ) {
        final FtMode mode = (FtMode) controllerHost.get();
        // The request goes to autoTuneController.startTune with the current mode; a non-empty
        // returned message is shown in the Auto Tune unavailable alert, and an empty one shows
        // nothing.
        final String message = autoTuneController.startTune(requestedBand, requestedAt, bandVersion, mode);
        if (!message.isEmpty()) {
            showAutoTuneUnavailable(message);
        }
    }

    public final void trackDialog(final AlertDialog next) {
        // Every dialog this class opens passes through dialogTracker.styleDialog after it is
        // shown.
        dialogTracker.styleDialog(next);
    }

    @Override
    public final void close() {
        // Both workflows are asked to stop with a closing message before the sweep closes; the
        // poll is then canceled so refreshMeters won't run again, and the dialog is dismissed if
        // it is showing.
        tuneController.requestStop("Application closing; stopping and restoring Tune…");
        autoTuneController.requestStop("Application closing; stopping and restoring Auto Tune…");
        swrSweepController.close();
        scheduler.cancel(refreshTask);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing dialog lets a later show build a new one.
        dialog = null;
    }

    public final void showTuneUnavailable(final String message) {
        // Same as the Auto Tune alert, but opened when Tune enters state 9.
        final AlertDialog next = new AlertDialog.Builder(activity)
                .setTitle(R.string.tx_meter_tune_unavailable_title)
                .setMessage(message)
                .setPositiveButton(R.string.action_done, null)
                .create();
        next.setOnShowListener(new DialogShowListener2(this, next, 0));
        next.show();
        trackDialog(next);
    }

    public final int dp(final int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(5) is 13.75, which rounds to 14.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
