package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The operating status panel: a time warning line, the QSO heading, the snapshot's lines (through
 * the status formatter), the RX quality line and the overall status line, which is coloured as a
 * warning while it is blocking.
 */
public final class StatusPanel {
    public final Activity activity;
    public final ThemeColors theme;
    public final StatusFormatter formatter;
    public final LinearLayout view;
    public final TextView warningText;
    public final TextView headerText;
    public final LinearLayout body;
    public final TextView healthText;
    public final TextView statusText;

    public StatusPanel(Activity activity, ThemeColors theme, StatusFormatter formatter) {
        this.activity = activity;
        this.theme = theme;
        this.formatter = formatter;
        this.view = new LinearLayout(activity);
        this.view.setOrientation(LinearLayout.VERTICAL);
        this.warningText = new TextView(activity);
        this.warningText.setTextColor(theme.warning);
        this.headerText = new TextView(activity);
        this.headerText.setTextColor(theme.primaryText);
        this.body = new LinearLayout(activity);
        this.body.setOrientation(LinearLayout.VERTICAL);
        this.healthText = new TextView(activity);
        this.statusText = new TextView(activity);
        view.addView(warningText);
        view.addView(headerText);
        view.addView(body);
        view.addView(healthText);
        view.addView(statusText);
    }

    /**
     * Shows one snapshot. An empty time warning hides its line; a null health note means the RX
     * window was judged fine.
     */
    public void update(boolean compact, StatusPanelSnapshot snapshot, String timeWarning, QualityNote health,
            QualityNote status, QsoHeader header) {
        warningText.setText(timeWarning);
        warningText.setVisibility(timeWarning == null || timeWarning.isEmpty() ? View.GONE
                : View.VISIBLE);
        headerText.setText(header.title());
        List<String> lines = formatter.lines(compact, snapshot);
        body.removeAllViews();
        for (String line : lines) {
            TextView row = new TextView(activity);
            row.setTextColor(theme.secondaryText);
            row.setText(line);
            body.addView(row);
        }
        healthText.setText(health == null ? "RX window ok" : health.reason);
        healthText.setTextColor(health == null || health.trusted ? theme.secondaryText : theme.warning);
        statusText.setText(status.reason);
        statusText.setTextColor(status.blocking ? theme.warning : theme.success);
    }
}
