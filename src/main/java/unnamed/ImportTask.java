/*
 * Restores the QSO log from the latest backup and then refreshes the screens. The default kind
 * runs the restore and, when it reports a positive code, posts a kind 0 task to the UI. That task
 * redraws the panels, reloads the logbook view if one exists and calls backupSession tagged
 * post-import. The restore's text is shown in either case, and any exception or linkage error
 * becomes a status message instead of escaping.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class ImportTask implements Runnable {
    public final int kind;
    public final RadioOperatingController controller;

    public ImportTask(RadioOperatingController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The persistence controller keeps its SessionHost in third (backupSession reads it so).
                MainActivity mainActivity = ((SessionHost) this.controller.third).activity;
                // The panels are drawn again from the imported log, and the logbook screen (when
                // built) reads its QSO snapshot again.
                ((ActivityBinding) mainActivity.controllers.ui).refreshAll();
                // views may still be null before the screen is built, and then the logbook reload
                // is skipped.
                LogbookView logbook = mainActivity.views == null ? null : mainActivity.views.gridLabels;
                if (logbook != null) {
                    logbook.reload();
                }
                this.controller.backupSession("post-import", false);
                return;
            }
            default: {
                RadioOperatingController radioOperatingController = this.controller;
                try {
                    LogbookManager logbookManager = (LogbookManager) radioOperatingController.first;
                    MainActivityBridge bridge = ((SessionHost) radioOperatingController.third).binding.bridge;
                    // The timestamp is recorded before the restore starts.
                    bridge.recordTimestamp(Clock.source.getAsLong());
                    Outcome restoreFromBackup = logbookManager.restoreFromBackup();
                    // Only a positive code schedules the UI refresh; a zero or negative code still
                    // shows its text.
                    if (restoreFromBackup.code > 0) {
                        bridge.runOnUi(new ImportTask(radioOperatingController, 0));
                    }
                    bridge.showStatus(restoreFromBackup.text);
                    return;
                } catch (Exception | LinkageError e) {
                    ((SessionHost) radioOperatingController.third).binding.bridge.showStatus("import-latest-qso-backup failed: " + e.getMessage());
                    return;
                }
            }
        }
    }
}
