/*
 * Shows and tracks AlertDialogs for one activity. showDialogWithLayout wraps a caller layout in a
 * height-capped ScrollContainer, records a DialogState keyed by dialog identity, then shows,
 * styles and sizes the dialog. showDialog tracks a prebuilt dialog with only a dismiss callback.
 * removeState and runDismissCallback delete the map entry before running the dismiss action, so
 * each registered action runs at most once. close() marks the manager closed and dismisses every
 * tracked dialog, and isHostGone() blocks new dialogs after that or once the activity is finishing
 * or destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class DialogManager implements AutoCloseable {
    public final Activity activity;

    public final ThemeColors theme;

    public final ReceiveHostAdapter receiveHost;

    /**
     * Identity maps key each entry by the dialog instance itself, so lookups never depend on
     * AlertDialog equality.
     */
    public final IdentityHashMap<AlertDialog, DialogState> stateByDialog = new IdentityHashMap<>();

    public final IdentityHashMap<AlertDialog, Runnable> dismissCallbacks = new IdentityHashMap<>();

    public boolean closed;

    /**
     * Caps the scroll height and sets the window width from the activity's visible bounds. It does
     * nothing unless the dialog is showing and has a window.
     */
    public final void updateDialogSize(DialogState dialogState) {
        if (dialogState == null) {
            return;
        }
        DialogTheme theme = dialogState.theme;
        ScrollContainer scrollContainer = dialogState.scroll;
        AlertDialog alertDialog = dialogState.dialog;
        if (!alertDialog.isShowing() || alertDialog.getWindow() == null) {
            return;
        }
        Rect richBounds = SchedulerSupport.visibleWindowBounds(this.activity);
        int availableWidth = richBounds.width();
        int availableHeight = richBounds.height();
        ReceiveHostAdapter snapshot = this.receiveHost;
        int radioBandHeight = snapshot.getRadioBand(132);
        // Height cap example: with a visible height of 1000, getRadioBand(132)=264 and
        // getRadioBand(160)=320, the cap is max(320, 736) = 736, and it never drops below 1.
        int heightLimit = Math.max(snapshot.getRadioBand(160), availableHeight - radioBandHeight);
        scrollContainer.maxHeight = Math.max(1, heightLimit);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT, so fullWidth takes precedence and fitWidth
        // applies only without it.
        int targetWidth = -2;
        if (dialogState.fullWidth) {
            targetWidth = -1;
        } else if (dialogState.fitWidth) {
            int radioBand = snapshot.getRadioBand(theme != null ? 32 : 16);
            int minWidth = snapshot.getRadioBand(280);
            int maxWidth = snapshot.getRadioBand(theme != null ? 760 : 980);
            // Width example: with a visible width of 1080, a margin of 32, min 560 and max 1520,
            // the preferred width is min(max(560,1048),1520) = 1048, and the target is
            // min(1080,1048) = 1048.
            int preferredWidth = Math.min(Math.max(minWidth, availableWidth - radioBand), maxWidth);
            targetWidth = Math.min(Math.max(1, availableWidth), Math.max(1, preferredWidth));
        }
        alertDialog.getWindow().setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout body = dialogState.layout;
        if (body instanceof HeightFittingLayout) {
            ((HeightFittingLayout) body).fitHeight(new Rect(richBounds));
        }
        // Requested so that the new maxHeight takes effect on the next layout pass.
        scrollContainer.requestLayout();
    }
    /**
     * Returns the shown dialog, or null if the host is gone or show() throws; in the failure paths
     * removeState runs onDismiss.
     */
    public final AlertDialog showDialogWithLayout(String title, View customView, LinearLayout body, Runnable onConfirm, Runnable onDismiss, boolean fitWidth, boolean fullWidth, DialogTheme theme) {
        if (isHostGone()) {
            return null;
        }
        // A view may have only one parent, so the body and title are pulled from any earlier
        // container before being reused here.
        detachFromParent(body);
        detachFromParent(customView);
        ScrollContainer scroll = new ScrollContainer(activity);
        // The height stays unlimited until updateDialogSize sets a real cap after show().
        scroll.maxHeight = Integer.MAX_VALUE;
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.addView(body);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setPositiveButton(R.string.action_done, new DialogClickListener(3, onConfirm));
        if (customView != null) {
            builder.setCustomTitle(customView);
        } else {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        DialogState state = new DialogState(dialog, scroll, body, customView, fitWidth, fullWidth, theme, onDismiss);
        // The state is registered before the listeners are attached, so a dismissal from any point
        // on can find it.
        stateByDialog.put(dialog, state);
        dialog.setOnDismissListener(new DismissListener3(8, this, state));
        dialog.setOnShowListener(new DialogShowListener(this, dialog, theme, state, 2));
        // The host is checked again after building, and the unused state is removed so its dismiss
        // action still runs.
        if (isHostGone()) {
            removeState(state);
            return null;
        } else {
            try {
                dialog.show();
            } catch (RuntimeException runtimeException) {
                removeState(state);
                return null;
            }
            // Styling and button reordering run after show(), because the dialog's buttons are
            // only available once it is shown.
            styleDialog(dialog);
            if (theme != null) {
                theme.styleDialog(dialog);
            }
            fixButtonOrder(dialog);
            updateDialogSize(state);
            return dialog;
        }
    }

    /**
     * Gives the window a rounded, bordered background, styles the positive button through the main
     * panel and the other buttons through ThemedWidgetStyler, and then mutes click sounds across
     * the whole view tree.
     */
    public final void styleDialog(final AlertDialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.surfaceAlt);
        bg.setStroke(receiveHost.getRadioBand(1), theme.borderStrong);
        bg.setCornerRadius(receiveHost.getRadioBand(16));
        dialog.getWindow().setBackgroundDrawable(bg);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            ((MainPanelController)receiveHost.activity.panels.mainPanel).styleButton(positive, 1);
        }
        ThemedWidgetStyler styler = new ThemedWidgetStyler(theme,
                activity.getResources().getDisplayMetrics().density);
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button b = dialog.getButton(which);
            if (b != null) styler.styleButton(b, 2);
        }
        disableSoundEffects(dialog.getWindow().getDecorView());
    }
    /** Whether a dialog shown through this manager is on screen now. */
    public final boolean isShowing() {
        for (AlertDialog dialog : stateByDialog.keySet()) {
            if (dialog.isShowing()) return true;
        }
        for (AlertDialog dialog : dismissCallbacks.keySet()) {
            if (dialog.isShowing()) return true;
        }
        return false;
    }

    public final boolean isHostGone() {
        return closed || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    public final void close() {
        closed = true;
        ArrayList<DialogState> dialogs = new ArrayList<>(stateByDialog.values());
        ArrayList<AlertDialog> pending = new ArrayList<>(dismissCallbacks.keySet());
        Throwable failure = null;
        for (DialogState state : dialogs) {
            try {
                state.dialog.dismiss();
            } catch (RuntimeException | LinkageError e2) {
                if (failure == null) failure = e2;
            }
            try {
                removeState(state);
            } catch (RuntimeException | LinkageError e2) {
                if (failure == null) failure = e2;
            }
        }
        for (AlertDialog dialog : pending) {
            try {
                dialog.dismiss();
            } catch (RuntimeException | LinkageError e) {
                if (failure == null) failure = e;
            }
            try {
                runDismissCallback(dialog);
            } catch (RuntimeException | LinkageError e) {
                if (failure == null) failure = e;
            }
        }
        // Only RuntimeException and LinkageError are caught above, so the kept failure is rethrown
        // as its own type, after every dialog has been processed.
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure instanceof LinkageError) throw (LinkageError) failure;
    }

    /**
     * An untracked dialog returns at once, which makes repeated calls from the dismiss listener
     * and close() harmless. The views are detached so the caller can reuse them.
     */
    public final void removeState(DialogState dialogState) {
        if (stateByDialog.remove(dialogState.dialog) == null) return;
        detachFromParent(dialogState.layout);
        detachFromParent(dialogState.view);
        if (dialogState.dismissAction != null) dialogState.dismissAction.run();
    }

    public final void runDismissCallback(AlertDialog dialog) {
        // containsKey is used because showDialog may store a null callback, and remove() alone
        // cannot tell that apart from a missing entry.
        if (!dismissCallbacks.containsKey(dialog)) return;
        Runnable cb = dismissCallbacks.remove(dialog);
        if (cb != null) cb.run();
    }

    public final void showDialog(AlertDialog dialog, Runnable onConfirm, DismissCallback onDismiss) {
        // When the dialog cannot be shown, onDismiss runs at once, so the caller still gets its
        // completion callback.
        if (dialog == null || isHostGone()) {
            if (onDismiss != null) onDismiss.run();
            return;
        }
        dismissCallbacks.put(dialog, onDismiss);
        dialog.setOnDismissListener(new DismissListener3(7, this, dialog));
        dialog.setOnShowListener(new DialogShowListener6(this, dialog, onConfirm, 3));
        try {
            dialog.show();
            styleDialog(dialog);
        } catch (RuntimeException e) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } finally {
                runDismissCallback(dialog);
            }
        }
    }

    /**
     * A one-button message dialog with no confirm or dismiss actions; it is skipped entirely once
     * the host is gone.
     */
    public final void showMessage(String title, String message) {
        if (isHostGone()) return;
        showDialog(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create(), null, null);
    }

    public DialogManager(Activity activity, ThemeColors theme, ReceiveHostAdapter receiveHost) {
        this.activity = activity;
        this.theme = theme;
        this.receiveHost = receiveHost;
    }

    public static void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    /**
     * Recurses through every descendant, so buttons nested at any depth lose their click sounds.
     */
    public static void disableSoundEffects(View v) {
        if (v == null) return;
        v.setSoundEffectsEnabled(false);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) disableSoundEffects(vg.getChildAt(i));
        }
    }

    /**
     * Moves the positive button to index 0 of its row with the same layout params, and left-aligns
     * the row; it does nothing if the button is missing or its parent is not a LinearLayout.
     */
    public static void fixButtonOrder(final AlertDialog dialog) {
        View v = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (v == null || !(v.getParent() instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout)v.getParent();
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (row.indexOfChild(v) != 0) {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            row.removeView(v);
            row.addView(v, 0, p);
        }
    }

}
