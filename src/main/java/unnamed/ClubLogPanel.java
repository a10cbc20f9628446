/*
 * Builds and refreshes the ClubLog settings dialog: it creates themed buttons and edit fields and
 * writes the uploader's status into one text view. It also submits background tasks that load
 * blocked-QSO and history-review details into their own views. Every refreshBlocked or
 * refreshHistory call increments its request counter and gives the new value to the submitted
 * task. reset() increments both counters as well, dismisses the dialog, drops every view reference
 * and pendingKey, and blanks and forgets the edit fields. The two detail refreshes do nothing
 * until their view and pendingKey are both set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;

public final class ClubLogPanel {
    public final Activity context;
    public final ThemeColors theme;
    public final ClubLogUploader clubLog;
    public final ClockHost taskRunner;
    public final ClubLogImportRunnable primaryListener;
    public final ClubLogImportRunnable secondaryListener;
    public final AppSupport styler;
    /**
     * Elements are EditText instances; reset() casts each one when blanking it.
     */
    public final ArrayList editFields = new ArrayList<>();
    // The form builders add their fields under this name; reset() clears the same list.
    public final ArrayList inputFields = editFields;
    public AlertDialog dialog;
    public TextView statusView;
    public TextView blockedView;
    public TextView lastView;
    public TextView historyView;
    /**
     * Incremented by every refreshBlocked call and by reset(); the value current at submission
     * travels with each BlockedDetailsTask.
     */
    public int blockedRequestId;
    public int historyRequestId;
    /**
     * Null makes both detail refreshes return at once and stops refreshStatus from calling
     * refreshBlocked.
     */
    public Object pendingKey;

    public ClubLogPanel(Activity context, ThemeColors theme, ClubLogUploader clubLog, ClockHost taskRunner, ClubLogImportRunnable primaryListener, ClubLogImportRunnable secondaryListener) {
        this.context = context;
        this.theme = theme;
        this.clubLog = clubLog;
        this.taskRunner = taskRunner;
        this.primaryListener = primaryListener;
        this.secondaryListener = secondaryListener;
        styler = new AppSupport(context, theme);
    }

    public final Button addButton(int labelRes, LinearLayout parent) {
        Button button = new Button(context);
        // Only the save label gets the primary style in the call below; the forget label is then
        // restyled again with emphasis 3.
        button.setText(labelRes);
        ((Theme) styler.secondary).styleButton(button, labelRes == R.string.clublog_save);
        // Emphasis 3 is the danger style.
        if (labelRes == R.string.clublog_forget) ((Theme) styler.secondary).styler.styleButton(button, 3);
        parent.addView(button);
        return button;
    }

    public final void reset() {
        pendingKey = null;
        // Read and cleared before dismissing, so a second reset() finds null and dismisses
        // nothing.
        Dialog existing = dialog; dialog = null;
        if (existing != null) existing.dismiss();
        // After these increments no request id handed out before the reset equals the current
        // counter.
        blockedRequestId++;
        historyRequestId++;
        blockedView = null;
        lastView = null;
        historyView = null;
        statusView = null;
        // Text is blanked before the list is emptied, so the discarded fields, password-style ones
        // included, keep no typed input.
        for (Object item : editFields) {
            ((EditText) item).setText("");
        }
        editFields.clear();
    }

    /**
     * The hint resource also becomes the content description; secret switches the input type to
     * the text-password variation.
     */
    public final EditText newEditText(int hintRes, boolean secret) {
        EditText field = new EditText(context);
        field.setHint(hintRes);
        field.setSingleLine(true);
        field.setContentDescription(context.getString(hintRes));
        if (secret) {
            field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        ((Theme) styler.secondary).styleControl(field);
        return field;
    }

    public final void refreshBlocked() {
        TextView view = blockedView;
        Object key = pendingKey;
        if (view == null || key == null) return;
        // Incremented before the zero check, so even a refresh that only hides the view moves past
        // any earlier request id.
        int request = ++blockedRequestId;
        int blockedCount = clubLog.uploadStatus.blockedCount;
        // With zero blocked QSOs the view is hidden and no task is submitted.
        if (blockedCount == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(R.string.clublog_blocked_loading);
        ClockHost model = taskRunner;
        BlockedDetailsTask change = new BlockedDetailsTask(this, key, request, view, blockedCount);
        // A false result means the task was not accepted, so the view shows the failure text
        // instead of staying on the loading text.
        boolean result = model.activity.scopedTasks.submit(change, "clublog-blocked-details");
        if (!result) view.setText(R.string.clublog_blocked_load_failed);
    }

    public final void refreshHistory() {
        TextView view;
        Object key;
        // Same pattern as refreshBlocked but with no count check: the loading text is always shown
        // before submission.
        if ((view = historyView) == null || (key = pendingKey) == null) return;
        int requestId = ++historyRequestId;
        view.setText(R.string.clublog_history_reviews_loading);
        DispatchTask3 change = new DispatchTask3(this, key, requestId, view, 3);
        boolean result = taskRunner.activity.scopedTasks.submit(change, "clublog-history-review-details");
        if (!result) view.setText(R.string.clublog_history_reviews_load_failed);
    }

    /**
     * Joins six parts into one string: state label, station suffix, counts, blocked line,
     * missing-key line and last error; each optional part is an empty string when it does not
     * apply. statusView is not checked for null, so this must run only after the status view is
     * assigned.
     */
    public final void refreshStatus() {
        String s;
        ClubLogStatus status = clubLog.uploadStatus;
        // The three-way label depends on enabled plus isConfigured; a configured but disabled
        // uploader gets the "configured" string.
        s = status.enabled && clubLog.isConfigured()
                ? context.getString(R.string.clublog_enabled)
                : clubLog.isConfigured()
                ? context.getString(R.string.clublog_configured)
                : context.getString(R.string.clublog_stopped);
        String station = status.station.isEmpty() ? "" : context.getString(R.string.clublog_for_station, status.station);
        // Counts are passed in the order total QSOs, uploaded, pending.
        String counts = context.getString(R.string.clublog_counts, Integer.toString(status.qsoCount), Integer.toString(status.uploadedCount), Integer.toString(status.pendingCount));
        String key = clubLog.isConfigured() ? "" : context.getString(R.string.clublog_key_missing);
        String error = status.lastError.isEmpty() ? "" : context.getString(R.string.clublog_failure_line, status.lastError);
        int blocked = status.blockedCount;
        // Example: 3 blocked QSOs yields the blocked line with "3" and the blockedUntil text; 0
        // yields an empty part.
        String block = blocked == 0 ? "" : context.getString(R.string.clublog_blocked, Integer.toString(blocked), status.blockedUntil);
        statusView.setText(context.getString(R.string.clublog_status, s, station, counts, block, key, error));
        // Also refreshes the blocked details whenever a key is pending; refreshBlocked repeats its
        // own view and key checks.
        if (pendingKey != null) refreshBlocked();
    }

}
