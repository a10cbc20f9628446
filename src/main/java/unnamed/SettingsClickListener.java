package unnamed;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Kind 0 (the GNSS row's "Retry GPS lock") restarts GPS acquisition; any other kind (the Android
 * time row's retry) forces a new network time sample. Both then post a panel refresh through the
 * layout.
 */
public final class SettingsClickListener implements android.view.View.OnClickListener {
    public final ClockAuthorityPanel panel; public final LinearLayout layout; public final int kind;
    public SettingsClickListener(ClockAuthorityPanel panel, LinearLayout layout, int kind) { this.panel = panel; this.layout = layout; this.kind = kind; }
    @Override public final void onClick(View view) { switch (kind) {
    case 0:
        this.panel.dimens.activity.clockHolder.service.gnssTracker.startTracking(false); layout.post(new DispatchRunnable4(10, this.panel)); return;
    default:
        this.panel.dimens.activity.clockHolder.service.androidTime.refreshNetworkTime(true); layout.post(new DispatchRunnable4(10, this.panel)); return; } } }
