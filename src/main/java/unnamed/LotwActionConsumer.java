package unnamed;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * {@link BiConsumer} for two LoTW actions: kind 0 schedules a report access check, any other kind
 * schedules saving a backup from a secret that is wiped after copying.
 */
public final class LotwActionConsumer implements BiConsumer {

    /**
     * Kind 0 expects a String key and a String URL. Any other kind expects a byte[] secret and a
     * BackupPayload.
     */
    public final int kind;
    public final OperatorPanel context;

    public LotwActionConsumer(OperatorPanel context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void accept(Object a, Object b) {
        switch (this.kind) {
            case 0: {
                String lotwKey = (String) a;
                String lotwUrl = (String) b;
                OperatorPanel replicate = this.context;
                // Every check draws a fresh generation number from the shared counter and passes
                // it to the task.
                long generation = ((AtomicLong) replicate.statusText).incrementAndGet();
                LogbookRepository executor = (LogbookRepository) replicate.session;
                TaskRunnable6 request = new TaskRunnable6(replicate, lotwKey, lotwUrl, generation, 4);
                // A false return means the task was not accepted and will not run, so the user is
                // told instead.
                if (!executor.submit(request, "lotw-report-check")) {
                    ((LotwBackupDialogController) replicate.gpsState).setResultText("BelleTo is stopping; LoTW report access was not checked.");
                }
                return;
            }
            default: {
                byte[] intactSecret = (byte[]) a;
                BackupPayload backupPayload = (BackupPayload) b;
                RadioOperatingController replicate2 = (RadioOperatingController) this.context.host;
                replicate2.getClass();
                // If either argument is null, nothing is scheduled and the caller's buffer is left
                // as it is.
                if (intactSecret != null && backupPayload != null) {
                    // Work on a copy and wipe the caller's buffer right away.
                    byte[] copy = intactSecret.clone();
                    Arrays.fill(intactSecret, (byte) 0);
                    // The import controller holds the LoTW message channel third and the backup
                    // dialog fourth.
                    SwitchTask task = new SwitchTask(7, replicate2, copy);
                    LogbookRepository executor3 = (LogbookRepository) replicate2.third;
                    if (!executor3.submit(task, "lotw-backup-save")) {
                        // A rejected task will never use the copy, so it is wiped here as well.
                        Arrays.fill(copy, (byte) 0);
                        ((LotwBackupDialogController) replicate2.fourth).setProgressText("BelleTo is stopping; the backup was not saved.");
                    }
                }
                return;
            }
        }
    }
}
