package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The main menu of the operating screen (MainViewHolder.hintsPanel): a list dialog of the
 * workspaces, by their tab labels, that switches the workspace to the one picked. The dialog is
 * kept while shown; invalidate drops it, so the next open builds it anew.
 */
public class ExpensiveResourceInvalidator {
    public final Activity activity;
    public final WorkspaceController workspace;
    public AlertDialog currentDialog;

    public ExpensiveResourceInvalidator(Activity activity, WorkspaceController workspace) {
        this.activity = activity;
        this.workspace = workspace;
    }

    public void showMainMenu() {
        dismissQuietly(currentDialog);
        PageType[] pages = PageType.values();
        String[] labels = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            labels[i] = activity.getString(pages[i].labelRes);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(labels, (shown, which) -> {
                    dismissQuietly(currentDialog);
                    workspace.switchTo(pages[which]);
                })
                .create();
        currentDialog = dialog;
        dialog.show();
    }

    /** Dismisses dialog, if any, ignoring a window that is already gone; forgets it when current. */
    public void dismissQuietly(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        if (currentDialog == dialog) {
            currentDialog = null;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            // The window may already be detached from the activity.
        }
    }

    public void invalidate() {
        dismissQuietly(currentDialog);
    }
}
