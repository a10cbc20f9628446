package unnamed;

import android.widget.Button;

import java.io.File;

/**
 * One class with two roles. run() clears the QSO log and needs the first constructor. isActive()
 * needs the second constructor. Calling the other role's method fails on the casts with
 * ClassCastException.
 */
public final class ClearLogsTask implements StringTask, StatusCheck {
    // The fields hold different types depending on which constructor created the task.
    public final Object owner;
    public final Object button;
    public final Object onComplete;
    public final int count;

    /**
     * For run(): count is the number of QSOs reported as removed in the log line and the result.
     */
    public ClearLogsTask(int count, StagingDao owner, Button button, Runnable onComplete) {
        this.owner = owner;
        this.button = button;
        this.onComplete = onComplete;
        this.count = count;
    }
    
    /**
     * For isActive(): button holds the setup state and onComplete holds the operator.
     */
    public ClearLogsTask(ContextElement owner, int logCount, SetupState setupState, OperatorId operator) {
        this.owner = owner;
        this.count = logCount;
        this.button = setupState;
        this.onComplete = operator;
    }

    @Override
    public boolean isActive() {
        ContextElement thisRef = (ContextElement) this.owner;
        int requiredCount = this.count;
        SetupState setupState = (SetupState) this.button;
        OperatorId operator = (OperatorId) this.onComplete;

        // Disabled settings pass the check at once, and a locked session fails it.
        if (!((OperatorSession) thisRef.session).settings.enabled) {
            return true;
        }

        if (((OperatorSession) thisRef.session).locked) {
            return false;
        }

        RadioLink radioLink = (RadioLink) thisRef.radioLink;
        int availableCount = radioLink.currentCount();
        // A count that differs from the radio link's current count returns true without consulting
        // matches.
        if (requiredCount != availableCount) {
            return true;
        }
        return thisRef.matches(setupState, operator);
    }

    @Override
    public String run() {
        StagingDao staging = (StagingDao) this.owner;
        Button button = (Button) this.button;
        Runnable runnable = (Runnable) this.onComplete;
        int expected = this.count;

        StateBridge bridge = (StateBridge) staging.owner;

        long nowMillis = Clock.wallClock.getAsLong();
        String stamp = ((Dispatcher) bridge.host.session.activity.radioState.dispatcher).formatTimestamp(nowMillis);

        LogbookManager database = bridge.host.session.activity.logbookManager;
        QsoLogRepository op = database.database;
        File backup;

        // Clearing is refused when there is no repository, before any backup is attempted.
        if (op == null) {
            throw new UnsupportedOperationException("Clear All Logs requires operator SQLite.");
        }

        // The backup runs before the delete, so if backup throws, nothing is removed.
        backup = op.backupPair("pre-clear-all", stamp);

        QsoLogRepository repository = database.database;
        // The delete runs while holding the repository monitor. Its returned count is discarded,
        // and the messages report expected instead.
        synchronized (repository) {
            LocalBookHolder source = repository.activityService;
            IntegerQueryTask queryTask = new IntegerQueryTask(repository, 1);
            ((Integer) source.submit(new StoreTask(6, queryTask))).intValue();
        }

        database.reloadLogView("all-log clear");
        String backupPath = backup.getAbsolutePath();

        StateBridge bridge2 = (StateBridge) staging.owner;
        // Re-enables the button and then runs the completion callback, handed to runOnUi rather
        // than run on this thread.
        Runnable nextRunnable = () -> {
            button.setEnabled(true);
            runnable.run();
        };

        bridge2.host.session.runOnUi(nextRunnable);
        StateBridge bridge3 = (StateBridge) staging.owner;
        String message = "All QSO logs cleared: removed=" + expected + " backup=" + backupPath;
        bridge3.host.session.appendLog(message);

        // Pluralises: 1 gives "1 QSO" and 3 gives "3 QSOs".
        return CodeUtils.appendThree(new StringBuilder("All logs cleared: ").append(expected).append(" QSO"),
                expected == 1 ? "" : "s", " removed.\nBackup: ", backupPath);
    }
}
