/*
 * Click handler whose fixed action code picks what one button does on the TX meter dialog. Code 0
 * shows the dialog, 1 drives manual tuning, 2 drives automatic tuning, 3 drives an SWR sweep, and
 * any other code dismisses the controller's dialog. Each branch reads the current workflow status
 * and then stops a run, asks for a start, or opens a confirmation dialog. Every dialog it opens is
 * registered through trackDialog after show.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.belleto.app.R;

public final class TuneActionListener implements View.OnClickListener {
    /**
     * Fixed at construction and read only in onClick; a value outside 0 to 3 falls through to the
     * dismiss branch.
     */
    public final int action;
    public final TxMeterDialog controller;

    public TuneActionListener(TxMeterDialog controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        TxMeterDialog controller = this.controller;
        switch (action) {
            case 0:
                controller.show();
                return;
            case 1: {
                Context context = controller.activity;
                TuneWorkflow tuneController = controller.tuneController;
                // The status is read once. It is tested both through mapOperatingStateCode and as
                // a raw value, and the mapped tests run first.
                int tuneStatus = tuneController.snapshot().status;
                // Mapped 4 stops tuning with a restore message; mapped 3 hands the currently
                // selected band to confirmStartIfSafe.
                if (StationUtils.mapOperatingStateCode(tuneStatus) == 4) {
                    tuneController.requestStop("Stopping and restoring the radio…");
                } else if (StationUtils.mapOperatingStateCode(tuneStatus) == 3) {
                    Band currentBand = (Band) controller.radioHost.get();
                    tuneController.confirmStartIfSafe(currentBand);
                } else if (tuneStatus == 4 || tuneStatus == 8) {
                    Band band = (Band) controller.radioHost.get();
                    long version = controller.radioBinding.getAsLong();
                    // Both a selected band and a positive frequency are required; otherwise the
                    // check falls through to the unavailable message below.
                    if (band != null && version > 0) {
                        // Off both FT frequencies of the band, tuning starts straight away at the
                        // current frequency, used as both start and end. An empty returned string
                        // means it started; any other string is shown as the error.
                        if (version != band.ft8Hz && version != band.ft4Hz) {
                            String error = controller.tuneController.startTune(band, version, version, null);
                            if (!error.isEmpty()) controller.showTuneUnavailable(error);
                            return;
                        }
                        // Move target lies 5 kHz below the FT calling frequency
                        long targetFrequency = version - 5_000L;
                        // For example, a frequency of 7,074,000 gives a target of 7,069,000. With
                        // minHz 7,000,000 and maxHz 7,300,000 that target is in range, so canMove
                        // is true.
                        boolean canMove = targetFrequency >= band.minHz
                                && targetFrequency <= band.maxHz;
                        FtMode mode = (FtMode) controller.controllerHost.get();
                        // When the band's FT8 and FT4 frequencies are equal, the label comes from
                        // the current mode; otherwise it names whichever one matched.
                        String currentMode = version == band.ft8Hz
                                && version == band.ft4Hz
                                ? mode.label
                                : version == band.ft8Hz ? "FT8" : "FT4";
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.tx_meter_tune_frequency_title)
                                .setMessage(context.getString(
                                        R.string.tx_meter_tune_frequency_message,
                                        currentMode))
                                .setPositiveButton(R.string.tx_meter_move_and_tune,
                                        canMove ? new NeutralClickListener(controller, band, targetFrequency, 0) : null)
                                .setNegativeButton(R.string.action_cancel, null)
                                .setNeutralButton(R.string.tx_meter_tune_here,
                                        new NeutralClickListener(controller, band, version, 1))
                                .create();
                        dialog.setOnShowListener(new DialogShowListener3(controller, dialog, canMove, 0));
                        dialog.show();
                        controller.trackDialog(dialog);
                        return;
                    }
                    controller.showTuneUnavailable("Tune requires a valid selected band and frequency.");
                }
                return;
            }
            case 2: {
                Context context = controller.activity;
                TuneWorkflow autoTuneController = controller.autoTuneController;
                TuneStatus autoTuneState = autoTuneController.snapshot();
                int autoTuneStatus = autoTuneState.status;
                if(StationUtils.mapOperatingStateCode(autoTuneStatus) == 4) {
                    autoTuneController.requestStop("Stopping and restoring the automatic tuner…");
                } else if (StationUtils.mapOperatingStateCode(autoTuneStatus) == 3) {
                    Band radioModeBand = (Band) controller.radioHost.get();
                    autoTuneController.confirmStartIfSafe(radioModeBand);
                } else if (autoTuneStatus == 3) {
                    String message = autoTuneState.message;
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.tx_meter_radio_requirement_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.action_confirm, new DialogClickListener(10,controller))
                            .setNegativeButton(R.string.action_cancel, null)
                            .create();
                    dialog.setOnShowListener(new DialogShowListener2(controller, dialog, 1));
                    dialog.show();
                    controller.trackDialog(dialog);
                } else if (autoTuneStatus == 4 || autoTuneStatus == 8) {
                    Band band = (Band) controller.radioHost.get();
                    long version = controller.radioBinding.getAsLong();
                    // Unlike manual tuning, an invalid band or frequency returns at once with an
                    // auto-tune-specific message.
                    if (band == null || version <= 0) {
                        controller.showAutoTuneUnavailable(
                                "Auto Tune requires a valid selected band and frequency.");
                        return;
                    }
                    // Off the FT frequencies, auto tune shows a preflight error instead of
                    // starting directly.
                    if (version != band.ft8Hz && version != band.ft4Hz) {
                        controller.showPreflightError(band, version, version);
                        return;
                    }
                    long targetFrequency = version - 5_000L;
                    boolean canMove = targetFrequency >= band.minHz
                            && targetFrequency <= band.maxHz;
                    FtMode mode = (FtMode) controller.controllerHost.get();
                    String currentMode = version == band.ft8Hz
                            && version == band.ft4Hz
                            ? mode.label
                            : version == band.ft8Hz ? "FT8" : "FT4";
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.tx_meter_tune_frequency_title)
                            .setMessage(context.getString(
                                    R.string.tx_meter_tune_frequency_message,
                                    currentMode))
                            .setPositiveButton(R.string.tx_meter_move_and_tune,
                                    canMove ? new PositiveClickListener(controller, band, version, targetFrequency) : null)
                            .setNegativeButton(R.string.action_cancel, null)
                            .setNeutralButton(R.string.tx_meter_tune_here,
                                    new NeutralClickListener(controller, band, version, 2))
                            .create();
                    // The final argument 1 sets this apart from the manual-tune dialog, which uses
                    // 0.
                    dialog.setOnShowListener(new DialogShowListener3(controller, dialog, canMove, 1));
                    dialog.show();
                    controller.trackDialog(dialog);
                }
                return;
            }
            case 3: {
                Panel swrSweepController = controller.swrSweepController;
                // Every click calls startSweep with the current frequency; the state it returns
                // decides what happens next.
                int stepStatus = swrSweepController.startSweep(
                        controller.radioBinding.getAsLong()).state;
                // Mapped 4 stops the running sweep through sweepState.
                if(StationUtils.mapRadioStatusCode(stepStatus) == 4) {
                    swrSweepController.sweepState.requestStop("Stopping and restoring the radio…");
                    return;
                } else if(stepStatus == 3) {
                    ThemeColors theme = swrSweepController.theme;
                    Activity activity = swrSweepController.activity;
                    Dialog currentDialog = swrSweepController.dialog;
                    // Skips opening a second sweep dialog while one is showing. It also skips when
                    // the activity is finishing or destroyed, where showing a dialog can fail.
                    if (currentDialog != null && currentDialog.isShowing()
                            || activity.isFinishing()
                            || activity.isDestroyed()) return;
                    AppSupport swrDialog = new AppSupport(activity, theme);
                    int secondary = theme.secondaryText;
                    int primary = theme.primaryText;
                    // The views are stored on the sweep controller's fields so its other methods
                    // can update them after the dialog opens.
                    swrSweepController.frequencyText = swrSweepController.createLabel(13, secondary);
                    swrSweepController.statusText = swrSweepController.createLabel(15, primary);
                    swrSweepController.statusText.setTypeface(Typeface.DEFAULT_BOLD);
                    swrSweepController.statusText.setGravity(Gravity.CENTER_HORIZONTAL);
                    swrSweepController.progressBar = new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
                    // With a maximum of 21 and determinate mode, progress is shown as a fraction
                    // of 21 steps.
                    swrSweepController.progressBar.setMax(21);
                    swrSweepController.progressBar.setIndeterminate(false);
                    swrSweepController.graphView = new SwrGraphView(activity,theme);
                    swrSweepController.summaryText = swrSweepController.createLabel(13, primary);
                    swrSweepController.restorationText = swrSweepController.createLabel(12, theme.secondaryText);
                    // Clicks on the graph are routed back to the sweep controller through action
                    // 27.
                    swrSweepController.graphView.listener = new ActionDispatcher(27,swrSweepController);
                    // showSelection writes the point picked on the graph here.
                    swrSweepController.selectionLabel = swrSweepController.createLabel(12, secondary);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.swr_sweep_title);
                    LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    // Padding is given in dp and converted to pixels, so the spacing stays the
                    // same across screen densities.
                    content.setPadding(swrSweepController.dpToPx(16),
                            swrSweepController.dpToPx(8),
                            swrSweepController.dpToPx(16),
                            swrSweepController.dpToPx(10));
                    content.setBackgroundColor(theme.surfaceAlt);
                    content.addView(swrSweepController.frequencyText);
                    content.addView(swrSweepController.statusText);
                    // The progress bar fills the width at 16 dp high, with 8 dp above it and 4 dp
                    // below.
                    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, swrSweepController.dpToPx(16));
                    progressParams.setMargins(0,swrSweepController.dpToPx(8),0,swrSweepController.dpToPx(4));
                    content.addView(swrSweepController.progressBar, progressParams);
                    // The graph gets a fixed height of 245 dp across the full width.
                    content.addView(swrSweepController.graphView,
                            new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    swrSweepController.dpToPx(245)));
                    content.addView(swrSweepController.selectionLabel);
                    content.addView(swrSweepController.summaryText);
                    content.addView(swrSweepController.restorationText);
                    // Both buttons are created with null listeners here. The dialog and its helper
                    // are then passed to the show listener.
                    AlertDialog dialog = builder.setView(swrDialog.wrapInScroll(150,content))
                            .setNegativeButton(R.string.swr_sweep_start, null)
                            .setPositiveButton(R.string.action_done, null)
                            .create();
                    // The dialog is stored before show, so the isShowing check above blocks a
                    // second dialog on a repeated click.
                    swrSweepController.dialog = dialog;
                    dialog.setOnShowListener(new DialogShowListener6(swrSweepController,dialog,swrDialog,8));
                    // A dismiss listener is attached to this dialog on the sweep controller.
                    dialog.setOnDismissListener(new DismissListener3(18,swrSweepController,dialog));
                    dialog.show();
                    swrSweepController.dependencies.trackDialog(dialog);
                    // Runs after show, because an AlertDialog's buttons are only available once it
                    // has been shown.
                    swrDialog.styleDialogButtons(dialog, 900);
                }
                return;
            }
            default:
                // Dismisses only when a dialog exists, so an unset dialog causes no error.
                if (controller.dialog != null) controller.dialog.dismiss();
        }
    }
}
