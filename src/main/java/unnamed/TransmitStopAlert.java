/*
 * Shows one modal alert when transmitting has stopped, built from the volatile status snapshot.
 * showStopAlert builds the card only when status is set, the lifecycle runner exists and is
 * running, the activity is live, and no alert has been shown since the last close(). The detail
 * text uses one of three templates: an SWR stop, a no-RF-output case on IC-7300 rigs with the
 * audio frequency outside the filter band, or a general watchdog stop. close() dismisses the
 * tracked dialog and clears shown so the next stop can alert again.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.Locale;

public final class TransmitStopAlert implements AutoCloseable {

    public final ReceiveHostAdapter host;
    public final Activity activity;
    public final ThemeColors alertTheme;
    public final RetryCounter callbacks;
    /**
     * Written elsewhere; showStopAlert reads it once into a local so every field comes from the
     * same snapshot.
     */
    public volatile TransmitStopInfo status;
    public AlertDialog dialog;
    /**
     * Blocks repeat alerts until close() resets it.
     */
    public boolean shown;

    public TransmitStopAlert(
            Activity activity,
            ThemeColors alertTheme,
            RetryCounter callbacks,
            ReceiveHostAdapter host
    ) {
        // Only the theme and callbacks are checked; activity and host are stored as given.
        if (alertTheme == null || callbacks == null) {
            RemoteDataLoader.throwIllegalMessage("Transmit-alert dependencies are required.");
            throw null;
        }
        this.activity = activity;
        this.alertTheme = alertTheme;
        this.callbacks = callbacks;
        this.host = host;
    }

    @Override
    public void close() {
        AlertDialog alert = dialog;
        dialog = null;
        shown = false;
        if (alert != null && alert.isShowing()) {
            try {
                alert.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void showStopAlert() {
        TransmitStopInfo value = status;
        if (value == null
                || host.activity.lifecycleRunner == null
                || !host.activity.lifecycleRunner.running
                || shown
                || host.activity.isFinishing()
                || host.activity.isDestroyed()) {
            return;
        }
        // Set before the dialog is built, so a second call during construction returns early.
        shown = true;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(DisplayUtils.dpToPx(host.activity, 18), DisplayUtils.dpToPx(host.activity, 16), DisplayUtils.dpToPx(host.activity, 18), DisplayUtils.dpToPx(host.activity, 16));
        // A rounded card in the alert colours, with a 1 dp outline.
        GradientDrawable background = new GradientDrawable();
        background.setColor(alertTheme.alertFill);
        background.setStroke(DisplayUtils.dpToPx(host.activity, 1), alertTheme.alertStroke);
        background.setCornerRadius(DisplayUtils.dpToPx(host.activity, 8));
        layout.setBackground(background);
        TextView title = new TextView(activity);
        title.setText(R.string.transmit_stopped);
        // -1 is opaque white as an ARGB int.
        title.setTextColor(-1);
        title.setTextSize(28f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, DisplayUtils.dpToPx(host.activity, 10));
        layout.addView(title);
        TextView detail = new TextView(activity);
        Context context = activity;
        MeterReadings readings = value.readings;
        int drive = value.audioFrequencyHz;
        RigModel rig = value.rig;
        String reason = value.reason;
        // Without readings the power shows as "PWR —", and the SWR line below shows "SWR --.--".
        String watts = readings == null
                ? "PWR —"
                : "PWR ".concat(readings.formatPower());
        Double swr = value.readings == null ? null : value.readings.swr;
        String swrText = swr != null
                ? String.format(Locale.US, "SWR %.2f", swr)
                : "SWR --.--";
        // The SWR template is used only when the reason starts with "SWR " and severity is 3;
        // other SWR reasons fall through to the checks below.
        boolean swrStop = reason.startsWith("SWR ") && value.severity == 3;
        // Beyond the SWR case, the filter template needs a no-RF-output reason, an IC7300 or
        // IC7300MK2 rig, and drive at or below 300 Hz or at or above 2800 Hz. For example, drive
        // 250 gives "250 Hz" beside the 400–2700 Hz range. Drive 1500 on the same rig gets the
        // watchdog template.
        String message = swrStop
                ? context.getString(
                R.string.swr_stop_detail,
                reason,
                watts,
                swrText,
                String.format(Locale.US, "%.1f", value.swrLimit)
        )
                : reason.startsWith("No RF output")
                && (rig == RigModel.IC7300 || rig == RigModel.IC7300MK2)
                && (drive <= 300 || drive >= 2_800)
                ? context.getString(
                R.string.tx_filter_stop_detail,
                reason,
                watts,
                drive + " Hz",
                rig.label,
                "400–2700 Hz"
        )
                : context.getString(R.string.tx_watchdog_stop_detail, reason, watts);
        detail.setText(message);
        detail.setTextColor(-1);
        detail.setTextSize(21f);
        detail.setTypeface(Typeface.DEFAULT_BOLD);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, DisplayUtils.dpToPx(host.activity, 4), 0, DisplayUtils.dpToPx(host.activity, 6));
        layout.addView(detail);
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(R.string.action_acknowledge, null)
                .create();
        // Back presses and outside touches cannot dismiss it, so the acknowledge button must be
        // used.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnDismissListener(
                new DialogDismissListener(
                        this,
                        alert,
                        value,
                        4
                )
        );
        alert.setOnShowListener(new DialogShowListener6(this, alert, value, 9));
        // Stored before show() so close() can dismiss it even if showing is still in progress.
        dialog = alert;
        alert.show();
    }
}
