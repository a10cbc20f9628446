package unnamed;

/**
 * Posted to the UI thread once a QSO deletion finished: hands the backup and delete times to the
 * deletion listener. The logbook and kind are accepted but not stored.
 */
public final class TimingReport implements Runnable {
    public final DeletionListener listener;
    public final long backupMillis;
    public final long deleteMillis;

    public TimingReport(LogbookService logbook, DeletionListener listener, long backupMillis, long deleteMillis, int kind) {
        this.listener = listener;
        this.backupMillis = backupMillis;
        this.deleteMillis = deleteMillis;
    }

    @Override
    public void run() {
        listener.onDeleted(backupMillis, deleteMillis);
    }
}
