package unnamed;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Kind 0 turns the primary clock option off and any other kind turns the secondary option on. Both
 * then post a panel refresh through the layout.
 */
public final class SettingsClickListener implements android.view.View.OnClickListener {
    public final ClockAuthorityPanel panel; public final LinearLayout layout; public final int kind;
    public SettingsClickListener(ClockAuthorityPanel panel, LinearLayout layout, int kind) { this.panel = panel; this.layout = layout; this.kind = kind; }
    @Override public final void onClick(View view) { switch (kind) {
    case 0:
        ((ActivityBinding) this.panel.dimens.activity.controllers.ui).bridge.activity.settingsStore.clockSettings.primaryOption.setActive(false); layout.post(new DispatchRunnable4(10, this.panel)); return;
    default:
        this.panel.dimens.activity.settingsStore.clockSettings.secondaryOption.setValue(true); layout.post(new DispatchRunnable4(10, this.panel)); return; } } }
