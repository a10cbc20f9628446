package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The operating guidance card: a title, a detail line and one action button. The renderer makes
 * the button on demand and keeps, in stopMode and issueKind, what the button was made for, so a
 * later render only rebuilds it when that changes. The two callbacks stop hunting and stop
 * automatic replies.
 */
public final class GuidancePanel {
    public final Activity activity;
    public final ThemeColors theme;
    public final HostCallback onStopHunt;
    public final HostCallback onStopReplies;
    public final LinearLayout container;
    public final TextView title;
    public final TextView detail;
    public Object action;
    public Object stopMode;
    public Object issueKind;

    public GuidancePanel(Activity activity, ThemeColors theme, HostCallback onStopHunt, HostCallback onStopReplies) {
        this.activity = activity;
        this.theme = theme;
        this.onStopHunt = onStopHunt;
        this.onStopReplies = onStopReplies;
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
