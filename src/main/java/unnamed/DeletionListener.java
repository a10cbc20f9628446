package unnamed;

/**
 * Told on the main thread when a QSO deletion has finished, with how long the backup and the
 * delete itself took.
 */
public interface DeletionListener {
    void onDeleted(long backupMillis, long deleteMillis);
}
