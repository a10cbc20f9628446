package unnamed;

/**
 * A QSO log mutation queued through QsoCommitter.queueMutation. It runs on the radio controller's
 * serial executor; getText applies the change and returns the line that is logged for it.
 */
public interface UpdaterRunnable extends TextSupplier {
}
