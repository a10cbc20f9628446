package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.Collections;
import java.util.List;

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

    /**
     * Shows items in pages of 20 (StationPageUpdater draws a page): the formatter's text for the
     * page and, outside station mode, a resume button for each suspended QSO, with Previous and
     * Next below. The first page is drawn once the dialog is on screen; when the dialog goes, the
     * menu slot that slot writes is cleared. Returns the dialog, or null once the activity is gone.
     */
    public final AlertDialog showPagedDialog(int titleResId, List items, ListFormatter formatter, boolean stationMode, HeardListFormatter slot) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        List stations = items == null ? Collections.emptyList() : items;
        int pageCount = (stations.size() + 19) / 20;
        int[] pageIndex = {0};
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding / 2, padding, padding / 2);
        TextView summary = new TextView(activity);
        summary.setTextColor(theme.primaryText);
        summary.setTextSize(13.0f);
        summary.setTextIsSelectable(true);
        content.addView(summary);
        LinearLayout listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer);
        // The scroll area leaves room for the title, the page row and the dialog buttons.
        MaxHeightScrollView scroll = new MaxHeightScrollView(new AppSupport(activity, new DensityConverter(activity)), activity, 220);
        scroll.addView(content);

        LinearLayout pageRow = new LinearLayout(activity);
        pageRow.setOrientation(LinearLayout.HORIZONTAL);
        pageRow.setGravity(Gravity.CENTER_VERTICAL);
        pageRow.setPadding(padding, 0, padding, 0);
        Button previous = new Button(activity);
        previous.setText("\u25C0");
        previous.setContentDescription("Previous page");
        new ButtonStyler(theme, density).apply(previous, 2);
        TextView pageLabel = new TextView(activity);
        pageLabel.setTextColor(theme.secondaryText);
        pageLabel.setGravity(Gravity.CENTER);
        Button next = new Button(activity);
        next.setText("\u25B6");
        next.setContentDescription("Next page");
        new ButtonStyler(theme, density).apply(next, 2);
        pageRow.addView(previous);
        pageRow.addView(pageLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        pageRow.addView(next);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        root.addView(pageRow);

        AlertDialog shown = new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setView(root)
                .setPositiveButton(R.string.action_close, null)
                .create();
        StationPageUpdater pages = new StationPageUpdater(this, pageIndex, pageCount, stations, summary, formatter,
                listContainer, stationMode, shown, scroll, titleResId, pageLabel, previous, next);
        previous.setOnClickListener(new StepClickListener(pageIndex, pages, 0));
        next.setOnClickListener(new StepClickListener(pageIndex, pages, 1));
        shown.setOnShowListener(new DialogShowListener6(this, shown, pages, 6));
        if (slot != null) {
            shown.setOnDismissListener(dismissed -> slot.setDialog(null));
        }
        shown.show();
        return shown;
    }

    /** The QSO state table: the sessions of a page are rendered by the QSO state formatter. */
    public final AlertDialog showPagedDialog(int titleResId, List items, QsoStateFormatter formatter, boolean stationMode, HeardListFormatter slot) {
        return showPagedDialog(titleResId, items, (ListFormatter) page -> formatter.formatQsoState(page), stationMode, slot);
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
