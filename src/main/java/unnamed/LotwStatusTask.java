package unnamed;

/**
 * Shows what the LoTW status check (LotwCommand kind 7) found, on the UI thread: the saved report
 * login goes into the login field, the report access line into the result area, and a paused
 * history import into the history status. An empty import status leaves the history line as the
 * panel set it.
 */
public final class LotwStatusTask implements Runnable {
    public final OperatorPanel panel;
    public final String reportLogin;
    public final String reportStatus;
    public final String importStatus;
    public final int kind;

    public LotwStatusTask(OperatorPanel panel, String reportLogin, String reportStatus, String importStatus, int kind) {
        this.panel = panel;
        this.reportLogin = reportLogin == null ? "" : reportLogin;
        this.reportStatus = reportStatus == null ? "" : reportStatus;
        this.importStatus = importStatus == null ? "" : importStatus;
        this.kind = kind;
    }

    @Override
    public void run() {
        LotwBackupDialogController dialog = (LotwBackupDialogController) panel.gpsState;
        if (dialog.nameInput != null && !reportLogin.isEmpty()) {
            dialog.nameInput.setText(reportLogin);
        }
        dialog.setResultText(reportStatus);
        if (!importStatus.isEmpty()) {
            dialog.setHistoryStatus(importStatus);
        }
    }
}
