package unnamed;

import android.content.DialogInterface;

import app.belleto.app.MainPanelController;

public final class RestoreClickListener implements DialogInterface.OnClickListener {
    public final RestorePrompt host;
    public final ConfigSnapshot snapshot;
    public final boolean allowReset;
    public final long sessionId;

    public RestoreClickListener(RestorePrompt prompt, ConfigSnapshot snapshot, boolean allowReset, long sessionId) {
        this.host = prompt;
        this.snapshot = snapshot;
        this.allowReset = allowReset;
        this.sessionId = sessionId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ConfigSnapshot configSnapshot = this.snapshot;
        RestorePrompt prompt = this.host;
        MainPanelController mainPanelController = prompt.controller.host;
        try {
            // Reset is allowed only when requested, when the activity state's revision still equals
            // the one passed at construction, and when nothing is operating (the TX-busy check that
            // ActivityBinding.isOperating makes for the restore preview). Otherwise the restore runs
            // without a reset.
            long currentSessionId = mainPanelController.host.activity.activationStore.state.getSnapshot().timestamp;
            long expectedSessionId = this.sessionId;
            prompt.restorer.restoreSession(configSnapshot, this.allowReset && currentSessionId == expectedSessionId && !mainPanelController.host.isTxBusy(), new ActionConsumer(15, prompt, configSnapshot));
        } catch (Exception e) {
            // Any exception, including a failed cast above, becomes a message to the user instead
            // of escaping the dialog callback.
            Exception exc = e;
            mainPanelController.host.showMessage("Restore failed: " + exc.getMessage());
        }
    }
}
