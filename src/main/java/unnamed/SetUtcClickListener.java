package unnamed;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The clock panel's "Set UTC" button: reads the operator's UTC entry, in the same
 * yyyy-MM-dd HH:mm:ss form the panel fills in, and makes it the manual time anchor. The standalone
 * dialog closes after a successful entry; the embedded panel stays and refreshes.
 */
public final class SetUtcClickListener implements View.OnClickListener {
    public final ClockAuthorityPanel panel;
    public final boolean embedded;
    public final AlertDialog dialog;

    public SetUtcClickListener(ClockAuthorityPanel panel, boolean embedded, AlertDialog dialog) {
        this.panel = panel;
        this.embedded = embedded;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        final ClockController controller = this.panel.dimens.activity.clockHolder.service;
        // Manual time is offered only while the automatic authorities are unavailable.
        if (!controller.buildStatus().manualEditable) {
            return;
        }
        final String entered = this.panel.utcEditText.getText().toString().trim();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A lenient parse would roll 25:00 over to the next day instead of rejecting it.
        format.setLenient(false);
        final Date parsed;
        try {
            parsed = format.parse(entered);
        } catch (ParseException e) {
            this.panel.utcEditText.setError("Enter UTC as yyyy-MM-dd HH:mm:ss");
            return;
        }
        final long utcMillis = parsed.getTime();
        final RuntimeServiceHub clock = controller.clock;
        final ClockState store = (ClockState) clock.target;
        final int boots = ((Holder) clock.collaborator).bootCount;
        final long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        if (!ClockState.isValid(boots, utcMillis, elapsedRealtimeNanos)) {
            this.panel.utcEditText.setError("Enter UTC as yyyy-MM-dd HH:mm:ss");
            return;
        }
        synchronized (store) {
            // The manual slot (ClockState.getSecondary); the flag keeps reads on memory until the
            // entry is saved.
            store.fallbackTime = new TimeObservation(utcMillis, elapsedRealtimeNanos, boots);
            store.setFlags(true, 4);
            final SettingsStore persistence = store.settingsStore;
            if (persistence != null) {
                try {
                    persistence.saveManualTime(boots, utcMillis, elapsedRealtimeNanos);
                    store.setFlags(false, 4);
                } catch (RuntimeException | LinkageError writeError) {
                    ClockController.logPersistenceError("Clock persistence write failed; retaining memory state.", writeError);
                }
            }
        }
        controller.statusSink.onClockAdjusted();
        controller.statusSink.logStatus("Manual UTC set to " + entered + "Z");
        this.panel.utcEditText.setError(null);
        if (!this.embedded) {
            this.dialog.dismiss();
        } else {
            this.panel.refreshIfVisible();
        }
    }
}
