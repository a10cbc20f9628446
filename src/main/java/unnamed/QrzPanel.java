/*
 * Holds the widgets and state of the QRZ logbook panel. It creates themed text views, buttons and
 * check boxes. It sets the status line, key-field hint and button states from the sync manager's
 * ClubLogSyncState, using its enabled, ready, settings and progress values. Every field is typed
 * Object and cast where used. The value constructor fills those same slots with plain settings
 * values, so the widget methods only work on instances built by the Activity constructor.
 * showDialog dismisses any current dialog before showing a new one.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QrzPanel {
    public final Object context;
    public final Object theme;
    public final Object controller;
    public final Object metrics;
    public final Object primaryListener;
    public final Object secondaryListener;
    public final Object styler;
    public Object statusView;
    public Object hintField;
    public Object uploadButton;
    public Object downloadButton;
    public Object importButton;
    public Object deleteButton;
    public Object clearButton;
    public Object firstButton;
    public Object secondButton;
    public Object dialog;
    public Object priority;
    public Object selected;
    public Object checked;
    public Object offset;
    public Object limit;
    // History and setup widgets of the panel form: check status line, the two upload options,
    // the history stop button and the history status line.
    public Object sharedFlag;
    public Object tokenFlag;
    public Object count;
    public Object intervalMs;
    public Object retryLimit;

    /** Value constructor: the same slots hold a plain settings record. */
    public QrzPanel(String title, Long timestamp, Object source, String label, Boolean active, Integer priority,
            Boolean visible, Boolean selected, Boolean locked, String category, String detail, Integer width,
            Integer height, Boolean expanded, Integer minimum, Integer maximum, Integer step, Integer offset,
            Integer limit, Integer index, Boolean checked, Integer position, String note) {
        // Each argument goes into a slot named for a widget; for example, width goes into
        // firstButton and position into clearButton.
        this.context = title;
        this.primaryListener = timestamp;
        this.secondaryListener = source;
        // A null label becomes an empty string; no other argument is normalised.
        theme = label == null ? "" : label;
        this.styler = active;
        this.priority = priority;
        this.statusView = visible;
        this.selected = selected;
        this.dialog = locked;
        this.controller = category;
        this.metrics = detail;
        this.firstButton = width;
        this.secondButton = height;
        this.hintField = expanded;
        this.uploadButton = minimum;
        this.downloadButton = maximum;
        this.importButton = step;
        this.offset = offset;
        this.limit = limit;
        this.deleteButton = index;
        this.checked = checked;
        this.clearButton = position;
    }

    public QrzPanel(Activity context, ThemeColors theme, QsoSyncManager controller, DensityHolder metrics,
            QrzHistoryTask primaryListener, QrzHistoryTask secondaryListener) {
        this.context = context;
        this.theme = theme;
        this.controller = controller;
        this.metrics = metrics;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
        styler = new AppSupport(context, theme);
    }

    /**
     * The single-argument setTextSize treats sizeSp as scaled pixels.
     */
    public TextView makeTextView(int sizeSp, int color, String text) {
        TextView view = new TextView((Activity) context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * All caps is turned off so labels keep their case; primary is passed straight to the theme's
     * styleButton.
     */
    public Button makeButton(String text, boolean primary) {
        Button button = new Button((Activity) context);
        button.setText(text);
        button.setAllCaps(false);
        ((Theme) ((AppSupport) styler).secondary).styleButton(button, primary);
        return button;
    }

    /**
     * Minimum height is 48 dp converted through the display metrics, and the box always starts
     * unchecked.
     */
    public CheckBox makeCheckBox(String text) {
        CheckBox checkBox = new CheckBox((Activity) context);
        checkBox.setText(text);
        checkBox.setTextColor(((ThemeColors) theme).primaryText);
        checkBox.setMinHeight(((DensityHolder) metrics).display.dp(48));
        checkBox.setChecked(false);
        return checkBox;
    }

    /**
     * Three cases from the sync state: not enabled, enabled but not ready, and ready. Each sets
     * its own text, colour and key-field hint. hintField must exist whenever statusView does,
     * because every branch casts and uses it.
     */
    public void refreshStatus() {
        if (statusView == null) return;
        ClubLogSyncState state = (ClubLogSyncState) ((QsoSyncManager) controller).retryTask;
        if (!state.enabled) {
            ((TextView) statusView).setText(R.string.qrz_logbook_not_configured);
            ((TextView) statusView).setTextColor(((ThemeColors) theme).secondaryText);
            ((EditText) hintField).setHint(R.string.qrz_logbook_key_hint);
        } else if (!state.ready) {
            ((TextView) statusView).setText(R.string.qrz_logbook_revalidation_required);
            ((TextView) statusView).setTextColor(((ThemeColors) theme).orange);
            ((EditText) hintField).setHint(R.string.qrz_logbook_key_enable_hint);
        } else {
            Context activity = (Activity) context;
            LocalBook settings = state.settings;
            QrzCounts progress = state.progress;
            // The summary takes callsign, book name, an optional dxcc–call part and five progress
            // counts. That part is dropped only when both dxcc and call are empty, so an empty
            // call alone still gives " · 291–".
            String summary = activity.getString(R.string.qrz_logbook_summary,
                        settings.callsign,
                        settings.bookName,
                        settings.dxcc.isEmpty() && settings.call.isEmpty() ? ""
                                : " · " + settings.dxcc + "–" + settings.call,
                        progress.baselined, progress.pending, progress.accepted,
                        progress.verified, progress.blocked);
            // A lastSeen of 0 or less skips the wrapper that appends the formatted verification
            // time.
            if (settings.lastSeen > 0L) {
                summary = activity.getString(R.string.qrz_last_verification,
                        summary, DateUtils.format(DateUtils.timeFormat, settings.lastSeen));
            }
            ((TextView) statusView).setText(summary);
            ((TextView) statusView).setTextColor(((ThemeColors) theme).green);
            ((EditText) hintField).setHint(R.string.qrz_logbook_key_replace_hint);
        }
        // Runs after every branch, so button states always follow the status just shown.
        refreshButtons();
    }

    /**
     * Upload, download and delete need ready, while import and clear need only enabled. Import
     * reads "resume" once settings hold a lastFetchTime above zero. It returns early only when
     * uploadButton is missing, so the other four buttons must exist whenever it does.
     */
    public void refreshButtons() {
        if (uploadButton == null) return;
        boolean ready = ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).ready;
        ((Button) uploadButton).setEnabled(ready);
        ((Button) downloadButton).setEnabled(ready);
        ((Button) importButton).setEnabled(((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).enabled);
        LocalBook settings = ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).settings;
        ((Button) importButton).setText(settings != null && settings.lastFetchTime > 0L
                ? R.string.qrz_history_resume : R.string.qrz_history_import);
        ((Button) deleteButton).setEnabled(ready);
        ((Button) clearButton).setEnabled(((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).enabled);
    }

    /**
     * busy disables each button this method touches; when not busy, upload, download and import
     * return to their ready or enabled rule. Delete and clear are not changed here.
     */
    public void setControlsEnabled(boolean busy) {
        if (firstButton == null) return;
        ((Button) firstButton).setEnabled(!busy);
        if (secondButton != null) ((Button) secondButton).setEnabled(!busy);
        if (uploadButton != null) ((Button) uploadButton).setEnabled(
                !busy && ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).ready);
        if (downloadButton != null) ((Button) downloadButton).setEnabled(
                !busy && ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).ready);
        if (importButton != null) ((Button) importButton).setEnabled(
                !busy && ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).enabled);
    }

    /**
     * Import is allowed only while no history import runs and the logbook is enabled; stop only
     * while one runs. Does nothing before the history buttons exist.
     */
    public void updateHistoryControls() {
        if (importButton == null || intervalMs == null) return;
        boolean running = ((AtomicBoolean) ((QrzHistoryTask) primaryListener).importer.running).get();
        ((Button) importButton).setEnabled(
                !running && ((ClubLogSyncState) ((QsoSyncManager) controller).retryTask).enabled);
        ((Button) intervalMs).setEnabled(running);
    }

    /**
     * At most one dialog stays tracked: any dialog already shown is dismissed before the new one
     * is stored and shown.
     */
    public void showDialog(AlertDialog value) {
        if (dialog != null) ((AlertDialog) dialog).dismiss();
        dialog = value;
        // Clears the field only if it still points at this dialog, so an old dialog dismissed
        // after a replacement does not drop the new one.
        value.setOnDismissListener(ignored -> {
            if (this.dialog == value) this.dialog = null;
        });
        value.setOnShowListener(new DialogSetupListener(this, value, 7));
        value.show();
    }
}
