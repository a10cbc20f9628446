/*
 * Each listener holds one action code, fixed at construction, and onClick or onCheckedChanged
 * switches on it. Work that reaches QRZ or storage goes through runInBackground, which submits it
 * to the ScopedTasks held by the panel's metrics service hub. Each result comes back through onUi
 * on the activity's UI thread. Long actions call setControlsEnabled(true) before submitting and
 * setControlsEnabled(false) once the result is shown; a refused submit makes that second call at
 * once. The key field (hintField), the status view (sharedFlag) and the two checkboxes (tokenFlag,
 * count) are panel views that every listener instance shares.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The QRZ Logbook panel's buttons and boxes (QrzLogbookPanel builds them). Clicks: 0 check the
 * typed key, 1 validate and enable, 2 retry the upload now, 3 upload the eligible local QSOs,
 * 4 import the QRZ history, 5 stop that import, 6 disable, 7 forget the saved key. Check
 * changes: 8 shows the key in clear, 9 is "upload existing QSOs", which the historical
 * activations box depends on. Work that reaches QRZ or the database runs on the sync's task
 * scope, the same one QsoSyncManager.scheduleQrzSync submits to; results come back on the UI
 * thread.
 */
public final class QrzPanelListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public final QrzPanel panel;
    /**
     * The action code chosen when the panel wires this listener to a control, one instance per
     * control.
     */
    public final int action;

    public QrzPanelListener(QrzPanel panel, int action) {
        this.panel = panel;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        QrzPanel panel = this.panel;
        // Every click case reaches the sync through the panel's controller, cast once here.
        QsoSyncManager sync = (QsoSyncManager) panel.controller;
        switch (action) {
            case 0: {
                // The key is read on the UI thread before submitting, so the background task never
                // touches the EditText.
                String key = typedKey();
                showCheckStatus("Checking the QRZ Logbook key…");
                runInBackground("qrz-logbook-check", () -> {
                    String status;
                    try {
                        DecoderCore book = sync.resolveQrzKey(key);
                        status = "Key OK: " + book.owner + " · " + book.name;
                    } catch (Exception | LinkageError e) {
                        status = "QRZ Logbook key check failed: " + SpotPoller.describeError(e);
                    }
                    // status is assigned in both try and catch, so it is not effectively final;
                    // this copy lets the lambda capture it.
                    String shown = status;
                    onUi(() -> showCheckStatus(shown));
                });
                return;
            }
            case 1: {
                String key = typedKey();
                // Both checkbox states are captured on the UI thread and passed as plain booleans
                // to enableQrz.
                boolean backfill = ((CheckBox) panel.tokenFlag).isChecked();
                boolean historical = ((CheckBox) panel.count).isChecked();
                // Paired with the setControlsEnabled(false) in the UI callback below, which runs
                // after enableQrz returns or fails.
                panel.setControlsEnabled(true);
                showCheckStatus("Validating the QRZ Logbook key…");
                runInBackground("qrz-logbook-enable", () -> {
                    String status;
                    try {
                        DecoderCore book = sync.enableQrz(key, backfill, historical, Clock.wallClock.getAsLong());
                        status = "QRZ Logbook enabled for " + book.owner + " · " + book.name;
                    } catch (Exception | LinkageError e) {
                        status = "QRZ Logbook was not enabled: " + SpotPoller.describeError(e);
                    }
                    String shown = status;
                    // The message, the control reset and refreshStatus run in one UI runnable, so
                    // the panel redraws after enableQrz has finished.
                    onUi(() -> {
                        showCheckStatus(shown);
                        panel.setControlsEnabled(false);
                        panel.refreshStatus();
                    });
                });
                return;
            }
            case 2:
                // Runs on the UI thread: it only schedules a sync, so there is no background
                // wrapper, and the status refreshes at once.
                sync.scheduleQrzSync("retry-now");
                panel.refreshStatus();
                return;
            case 3:
                // As the startup reconcile does: queue the local QSOs, refresh the counts, then
                // schedule the upload.
                panel.setControlsEnabled(true);
                runInBackground("qrz-logbook-upload-local", () -> {
                    // Starts empty, so on success no message replaces the one already shown; only
                    // a failure is displayed.
                    String status = "";
                    try {
                        ((LocalBookHolder) sync.lotwSpots).pushAll(Clock.wallClock.getAsLong());
                        sync.refreshQrzState();
                        sync.scheduleQrzSync("upload-local");
                    } catch (RuntimeException | LinkageError e) {
                        status = "Local QSOs were not queued for QRZ: " + SpotPoller.describeError(e);
                    }
                    String shown = status;
                    onUi(() -> {
                        if (!shown.isEmpty()) showCheckStatus(shown);
                        panel.setControlsEnabled(false);
                        panel.refreshStatus();
                    });
                });
                return;
            case 4:
                ((Runnable) panel.primaryListener).run();
                panel.updateHistoryControls();
                return;
            case 5:
                ((Runnable) panel.secondaryListener).run();
                panel.updateHistoryControls();
                return;
            case 6:
                disable(false);
                return;
            // Covers action 7 and any other code: nothing happens until the operator confirms, and
            // cancel only closes the dialog.
            default: {
                AlertDialog confirm = new AlertDialog.Builder((Activity) panel.context)
                        .setMessage("Forget the saved QRZ Logbook API key and stop uploading to QRZ?")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> disable(true))
                        .create();
                panel.showDialog(confirm);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Action 8 switches the key field between masked and visible; any other code is treated as
        // the upload-existing box.
        if (action == 8) {
            EditText field = (EditText) panel.hintField;
            field.setInputType(InputType.TYPE_CLASS_TEXT
                    | (checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // A null transformation shows the text as typed, and the password transformation masks
            // it again.
            field.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
            // Puts the cursor back at the end of the key after the input type change.
            field.setSelection(field.getText().length());
            return;
        }
        // Historical activations are only uploaded together with the existing QSOs.
        CheckBox historical = (CheckBox) panel.count;
        // Unchecking also clears the historical box, so it is never left checked while it is
        // disabled.
        historical.setEnabled(checked);
        if (!checked) {
            historical.setChecked(false);
        }
    }

    /** Disables QRZ uploads, and with forget also removes the saved key. */
    public void disable(boolean forget) {
        QrzPanel panel = this.panel;
        QsoSyncManager sync = (QsoSyncManager) panel.controller;
        panel.setControlsEnabled(true);
        runInBackground(forget ? "qrz-logbook-forget" : "qrz-logbook-disable", () -> {
            // Runs on the task scope; the field and status updates follow on the UI thread only
            // after it returns.
            sync.disableQrz(forget);
            onUi(() -> {
                if (forget) {
                    ((EditText) panel.hintField).setText("");
                }
                panel.setControlsEnabled(false);
                panel.refreshStatus();
            });
        });
    }

    public String typedKey() {
        // Surrounding whitespace is trimmed, so a pasted key with spaces is checked and saved
        // without them.
        return ((EditText) panel.hintField).getText().toString().trim();
    }

    public void showCheckStatus(String text) {
        // The status view may be absent; the text is then dropped without an error.
        TextView status = (TextView) panel.sharedFlag;
        if (status != null) {
            status.setText(text);
        }
    }

    public void onUi(Runnable task) {
        ((Activity) panel.context).runOnUiThread(task);
    }

    /** A refused submit (the app is stopping) is shown and the controls come back. */
    public void runInBackground(String name, Runnable task) {
        DensityHolder metrics = (DensityHolder) panel.metrics;
        // submit returns false when the scope refuses the task; nothing runs then, so the controls
        // are reset here instead.
        if (!((ScopedTasks) metrics.serviceHub.collaborator).submit(task, name)) {
            showCheckStatus("QRZ Logbook work could not start while BelleTo is stopping.");
            panel.setControlsEnabled(false);
        }
    }
}
