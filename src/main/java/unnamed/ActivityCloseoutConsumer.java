/*
 * Consumer whose kind picks the job: kind 0 passes the value to owner.handleMessage as a String,
 * and any other kind closes out an Activation. Without a repository the activation goes straight
 * to owner.saveActivity. With one, it is checked and queued on the repository's activityService,
 * and then the log view is reloaded.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * Forwards a message to the owner, or closes out an ended activation.
 */
public final class ActivityCloseoutConsumer implements Consumer {
    public final int kind;
    public final LogbookManager owner;

    public ActivityCloseoutConsumer(LogbookManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                this.owner.handleMessage((String) obj);
                return;
            default:
                Activation activation = (Activation) obj;
                QsoLogRepository qsoLogRepository = this.owner.database;
                // This path skips the ended-and-not-closed check.
                if (qsoLogRepository == null) {
                    this.owner.saveActivity(activation);
                    return;
                }
                synchronized (qsoLogRepository) {
                    // The activation is rejected before anything is queued, so nothing is stored
                    // for it.
                    if (activation == null || !activation.isEnded() || activation.isClosed()) {
                        throw new IllegalArgumentException("An ended activation is required.");
                    }
                    RepositoryTask task = new RepositoryTask(qsoLogRepository, activation, 0);
                    qsoLogRepository.activityService.submit(new StoreTask(7, task));
                }
                this.owner.reloadLogView("activity closeout");
                return;
        }
    }
}
