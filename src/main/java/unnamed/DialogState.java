package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dialog shown by the DialogManager with what it needs to size and tear it down: the scroll
 * container around the body, the body layout, the custom title view (null for a plain title),
 * whether it fits or fills the screen width, its theme, and what runs once it is dismissed.
 */
public final class DialogState {
    public final AlertDialog dialog;
    public final ScrollContainer scroll;
    public final LinearLayout layout;
    public final View view;
    public final boolean fitWidth;
    public final boolean fullWidth;
    public final DialogTheme theme;
    public final Runnable dismissAction;

    public DialogState(AlertDialog dialog, ScrollContainer scroll, LinearLayout layout, View view, boolean fitWidth,
                       boolean fullWidth, DialogTheme theme, Runnable dismissAction) {
        this.dialog = dialog;
        this.scroll = scroll;
        this.layout = layout;
        this.view = view;
        this.fitWidth = fitWidth;
        this.fullWidth = fullWidth;
        this.theme = theme;
        this.dismissAction = dismissAction;
    }
}
