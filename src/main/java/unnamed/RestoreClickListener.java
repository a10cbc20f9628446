package unnamed;

import android.content.DialogInterface;

import app.belleto.app.MainPanelController;

public final class RestoreClickListener implements DialogInterface.OnClickListener {
    public final LogbookRepository host;
    public final SessionAdapter restorer;
    public final boolean allowReset;
    public final long sessionId;

    public RestoreClickListener(LogbookRepository logbookRepository, SessionAdapter sessionAdapter, boolean allowReset, long sessionId) {
        this.host = logbookRepository;
        this.restorer = sessionAdapter;
        this.allowReset = allowReset;
        this.sessionId = sessionId;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SessionAdapter sessionAdapter = this.restorer;
        LogbookRepository logbookRepository = this.host;
        MainPanelController mainPanelController = ((RadioPanelController) logbookRepository.settings).host;
        try {
            ConfigSnapshot configSnapshot = (ConfigSnapshot) sessionAdapter.target;
            // Reset is allowed only when requested, when the activity state's revision still equals
            // the one passed at construction, and when the state dispatcher is not running.
            // Otherwise the restore runs without a reset.
            long currentSessionId = ((ActivityStateStore) mainPanelController.host.activity.sessionState.store).getSnapshot().timestamp;
            long expectedSessionId = this.sessionId;
            ((SessionAdapter) logbookRepository.sessionKey).restoreSession(configSnapshot, this.allowReset && currentSessionId == expectedSessionId && !((Dispatcher) mainPanelController.host.activity.dispatchers.stateDispatcher).getStatus().isRunning(), new ActionConsumer(15, logbookRepository, sessionAdapter));
        } catch (Exception e) {
            // Any exception, including a failed cast above, becomes a message to the user instead
            // of escaping the dialog callback.
            Exception exc = e;
            mainPanelController.host.showMessage("Restore failed: " + exc.getMessage());
        }
    }
}
