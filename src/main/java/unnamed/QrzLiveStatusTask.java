/*
 * Two-step refresh of QRZ logbook live status, chosen by phase. In phase 0, if active is still
 * set, the task submits a phase-1 copy of itself to the scoped task runner under
 * qrz-logbook-live-status. Any other phase refreshes the QRZ state on the sync manager and then
 * posts a ConditionalRunnable carrying active and next to the main thread.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class QrzLiveStatusTask implements Runnable {
    public final int phase;
    public final QrzLogbookPanel owner;
    public final AtomicBoolean active;
    public final Runnable next;

    public QrzLiveStatusTask(
            QrzLogbookPanel owner,
            AtomicBoolean active,
            Runnable next,
            int phase) {
        this.phase = phase;
        this.owner = owner;
        this.active = active;
        this.next = next;
    }

    @Override
    public final void run() {
        QrzLogbookPanel owner = this.owner;
        AtomicBoolean active = this.active;
        Runnable next = this.next;
        switch (this.phase) {
            case 0:
                if (active.get()) {
                    RuntimeServiceHub services = (RuntimeServiceHub) owner.deps;
                    QrzLiveStatusTask refresh = new QrzLiveStatusTask(owner, active, next, 1);
                    ((ScopedTasks) services.collaborator).submit(refresh, "qrz-logbook-live-status");
                }
                return;
            default: {
                RuntimeServiceHub deps = (RuntimeServiceHub) owner.deps;
                try {
                    ((QsoSyncManager) owner.model).refreshQrzState();
                } catch (RuntimeException | LinkageError error) {
                    // Only the exception's simple class name is logged, and the follow-up is
                    // posted whether or not the refresh failed.
                    deps.logMessage("QRZ_LOGBOOK|event=LIVE_STATUS_FAILED|error=" + error.getClass().getSimpleName());
                }
                deps.postToMainThread(new ConditionalRunnable(active, next, 2));
                return;
            }
        }
    }

}
