package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

/**
 * The station and diagnostics menu of the workspace: the dialogs it keeps open (the state table in
 * dialog, the heard list in previousDialog, the map in firstCloseable and its list in
 * secondCloseable) and the styling of its dialogs and buttons. close() takes every one of them
 * down.
 */
public final class DiagnosticMenu {
    public final Activity activity;
    public final ThemeColors theme;
    public final Object host;
    public final Object toolkit;
    public final Object currentDialog;
    public Object dialog;
    public Object previousDialog;
    public Object firstCloseable;
    public Object secondCloseable;

    public DiagnosticMenu(Activity activity, ThemeColors theme, Object host, Object toolkit, Object currentDialog) {
        this.activity = activity;
        this.theme = theme;
        this.host = host;
        this.toolkit = toolkit;
        this.currentDialog = currentDialog;
    }

    public static boolean isDialogShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /** Colours a shown dialog's window and buttons with the menu's theme. */
    public final void configureDialog(AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(theme.cardBackground));
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? theme.accent : theme.secondaryText);
            }
        }
    }

    /** A secondary-styled button labelled with the string resource textId. */
    public final Button createButton(int textId) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(textId);
        new ButtonStyler(theme, activity.getResources().getDisplayMetrics().density).apply(button, 2);
        return button;
    }

    /** Dismisses every dialog the menu holds and closes its map. */
    public final void close() {
        Object[] held = {dialog, previousDialog, secondCloseable, firstCloseable};
        dialog = null;
        previousDialog = null;
        secondCloseable = null;
        firstCloseable = null;
        RuntimeException failure = null;
        for (Object item : held) {
            try {
                if (item instanceof Dialog) {
                    ((Dialog) item).dismiss();
                } else if (item instanceof AutoCloseable) {
                    ((AutoCloseable) item).close();
                }
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
            } catch (Exception e) {
                if (failure == null) failure = new IllegalStateException("Menu resource failed to close", e);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
