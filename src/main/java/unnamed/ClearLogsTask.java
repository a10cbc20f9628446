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
    public ClearLogsTask(int count, QsoLogStore owner, Button button, Runnable onComplete) {
        this.owner = owner;
        this.button = button;
        this.onComplete = onComplete;
        this.count = count;
    }
    
    /**
     * For isActive(): the CQ panel whose transmission was certified, the certified audio offset,
     * and the certified mode and slot start (held in button and onComplete).
     */
    public ClearLogsTask(OperatorPanel owner, int offsetHz, OperatorId certifiedMode, CacheKey3 certifiedStart) {
        this.owner = owner;
        this.count = offsetHz;
        this.button = certifiedMode;
        this.onComplete = certifiedStart;
    }

    /** True (stop) once the certified CQ is stale: the offset was moved or the slot changed. */
    @Override
    public boolean isActive() {
        OperatorPanel panel = (OperatorPanel) this.owner;
        int requiredOffset = this.count;
        OperatorId certifiedMode = (OperatorId) this.button;
        CacheKey3 certifiedStart = (CacheKey3) this.onComplete;

        // An offset that differs from the session's current one stops at once without consulting
        // the slot.
        if (requiredOffset != ((CqTransmitBridge) panel.session).currentIndex()) {
            return true;
        }
        return panel.isSlotChanged(certifiedMode, certifiedStart);
    }

    @Override
    public String run() {
        QsoLogStore staging = (QsoLogStore) this.owner;
        Button button = (Button) this.button;
        Runnable runnable = (Runnable) this.onComplete;
        int expected = this.count;

        StateBridge bridge = (StateBridge) staging.cache;

        long nowMillis = Clock.wallClock.getAsLong();
        String stamp = bridge.host.bridge.formatTimestamp(nowMillis);

        LogbookManager database = bridge.host.activity.logbookManager;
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

        StateBridge bridge2 = (StateBridge) staging.cache;
        // Re-enables the button and then runs the completion callback, handed to runOnUi rather
        // than run on this thread.
        Runnable nextRunnable = () -> {
            button.setEnabled(true);
            runnable.run();
        };

        bridge2.host.runOnUi(nextRunnable);
        StateBridge bridge3 = (StateBridge) staging.cache;
        String message = "All QSO logs cleared: removed=" + expected + " backup=" + backupPath;
        bridge3.host.appendLog(message);

        // Pluralises: 1 gives "1 QSO" and 3 gives "3 QSOs".
        return CodeUtils.appendThree(new StringBuilder("All logs cleared: ").append(expected).append(" QSO"),
                expected == 1 ? "" : "s", " removed.\nBackup: ", backupPath);
    }
}
