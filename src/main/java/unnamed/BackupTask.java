/*
 * Runs one backup step, chosen by step, on the controller's untyped slots, which each step casts
 * to the type it needs. Step 0 reads and parses the saved backup. Step 1 clears local upload
 * status and deletes the backup. Any other step only sets a progress message. Results return
 * through the repository's handler.
 */
package unnamed;

import java.util.Arrays;

public final class BackupTask implements Runnable {
    public final int step;
    public final RadioOperatingController owner;

    public BackupTask(RadioOperatingController owner, int step) {
        this.step = step;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                final LogbookRepository coordinator = (LogbookRepository) owner.third;
                try {
                    final byte[] bytes = ((LotwBackupStore) owner.second).readBackup();
                    // A null read means there is no saved backup; this posts TaskRunnable5 with
                    // code 3, the same task step 1 posts after a delete.
                    if (bytes == null) {
                        coordinator.postOnHandler(new TaskRunnable5(3, (LotwBackupDialogController) owner.fourth));
                        break;
                    }
                    try {
                        final BackupPayload payload = TqslBackups.parseBackup(bytes, coordinator.getCurrentTime()).build();
                        coordinator.postOnHandler(new BackupStatusUpdater(owner, payload, 0));
                        break;
                    } finally {
                        // The raw bytes are zeroed whether parsing succeeds or throws; the catch
                        // below still receives the exception.
                        Arrays.fill(bytes, (byte) 0);
                    }
                } catch (final Exception | LinkageError readError) {
                    owner.reportBackupFailure("READ", "Saved TQSL backup cannot be read. Re-import it.", readError);
                    break;
                }
            case 1:
                final LogbookRepository clearCoordinator = (LogbookRepository) owner.third;
                try {
                    // If clearLocalStatus returns false, the backup is kept and step 2 is posted
                    // to show the reason.
                    if (!((LotwUploadManager) ((ForwardingCallback) owner.fifth).target).clearLocalStatus()) {
                        clearCoordinator.postOnHandler(new BackupTask(owner, 2));
                        break;
                    }
                    // A false delete becomes an exception so that it reaches the FORGET report
                    // below.
                    if (!((LotwBackupStore) owner.second).delete()) {
                        throw new IllegalStateException("TQSL backup removal did not complete.");
                    }
                    clearCoordinator.postOnHandler(new TaskRunnable5(3, (LotwBackupDialogController) owner.fourth));
                    break;
                } catch (final RuntimeException | LinkageError error) {
                    owner.reportBackupFailure("FORGET", "TQSL backup could not be removed.", error);
                    break;
                }
            case 2:
                ((LotwBackupDialogController) owner.fourth).setProgressText("LoTW uploads could not be stopped; backup was not removed.");
                break;
            default:
                ((LotwBackupDialogController) owner.fourth).setProgressText("LoTW uploads could not be stopped; backup was not replaced.");
                break;
        }
    }
}
