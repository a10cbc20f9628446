package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * The operating guidance card: a title, a detail line and one action button. The renderer makes
 * the button on demand and keeps, in stopMode and issueKind, what the button was made for, so a
 * later render only rebuilds it when that changes. The two callbacks take what the button acts
 * on: onIssue the issue to fix (EventConsumer kind 0), onStop the stop mode (kind 1).
 */
public final class GuidancePanel {
    public final Activity activity;
    public final ThemeColors theme;
    public final Consumer onIssue;
    public final Consumer onStop;
    public final LinearLayout container;
    public final TextView title;
    public final TextView detail;
    public Object action;
    public Object stopMode;
    public Object issueKind;

    public GuidancePanel(Activity activity, ThemeColors theme, Consumer onIssue, Consumer onStop) {
        this.activity = activity;
        this.theme = theme;
        this.onIssue = onIssue;
        this.onStop = onStop;
        this.container = new LinearLayout(activity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.title = new TextView(activity);
        this.title.setTextSize(16.0f);
        this.detail = new TextView(activity);
        this.detail.setTextSize(14.0f);
        this.container.addView(this.title);
        this.container.addView(this.detail);
    }
}
