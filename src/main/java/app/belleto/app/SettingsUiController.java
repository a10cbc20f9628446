/*
 * Builds the station setup panel once and reopens it on each show call. Before the panel is shown,
 * grid configurability is refreshed. When the panel is closed, the host persists the settings and
 * then runs afterPersist.
 */
package app.belleto.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class SettingsUiController {
    interface Host {
        int dp(int value);
        LinearLayout fieldRow(String label, View field);
        void refreshGridConfigurability();
        void showPanel(String title, LinearLayout content, Runnable onDone);
        void persist();
        void afterPersist();
    }

    private final Host host;
    private final LinearLayout panel;

    /**
     * Each passed view becomes a child of this panel; Android allows one parent per view, so these
     * views must not already be attached elsewhere.
     */
    SettingsUiController(Context context, UiPalette palette, Host host, View callsign, View operatingArea,
                         View apDecodePolicy, View dtWarning, View txRetryLimit, View backgroundReceive,
                         View gpsStatus) {
        this.host = host;
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
        panel.setBackgroundColor(palette.dialogBackground);
        panel.addView(host.fieldRow("Station callsign", callsign));
        panel.addView(host.fieldRow("Operating area", operatingArea));
        panel.addView(host.fieldRow("AP decode handling", apDecodePolicy));
        panel.addView(host.fieldRow("DT warning (s)", dtWarning));
        panel.addView(host.fieldRow("QSO TX retry limit", txRetryLimit));
        panel.addView(backgroundReceive);
        panel.addView(gpsStatus);
    }

    void show() {
        host.refreshGridConfigurability();
        // persist runs before afterPersist, so afterPersist sees the saved values.
        host.showPanel("Station Setup", panel, () -> {
            host.persist();
            host.afterPersist();
        });
    }
}
