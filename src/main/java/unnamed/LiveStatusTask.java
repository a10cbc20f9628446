/*
 * Refreshes the LoTW live status in two stages chosen by kind. Kind 0 checks the shared flag and,
 * if it is set, submits a kind-1 copy of itself to the panel's session repository. Kind 1
 * refreshes the upload manager's status map, publishes a failure event if that throws, and posts a
 * ConditionalRunnable carrying the same flag and follow-up.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Schedules a LOTW live-status refresh while active, runs it, then posts the follow-up. */
public final class LiveStatusTask implements java.lang.Runnable {
    public final int kind;
    public final OperatorPanel owner;
    public final AtomicBoolean active;
    public final java.lang.Runnable next;

    public LiveStatusTask(final OperatorPanel owner,
                          final AtomicBoolean active,
                          final java.lang.Runnable next,
                          final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.active = active;
        this.next = next;
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                // The flag is read when scheduling. If it has been cleared, nothing is submitted
                // and the follow-up never runs.
                if (active.get()) {
                    ((LogbookRepository) owner.session).submit(
                            new LiveStatusTask(owner, active, next, 1), "lotw-live-status");
                }
                break;
            default: {
                // In the LoTW role the panel's session is the LoTW message channel and its state
                // the upload manager.
                final LogbookRepository repository = (LogbookRepository) owner.session;
                try {
                    ((LotwUploadManager) owner.state).refreshStatusMap();
                } catch (RuntimeException | LinkageError failure) {
                    repository.publish("LOTW|event=LIVE_STATUS_FAILED|error="
                            + failure.getClass().getSimpleName());
                }
                // This is posted after both a successful refresh and a caught failure, so the
                // follow-up chain continues even when the refresh throws.
                repository.postOnHandler(new ConditionalRunnable(active, next, 1));
                break;
            }
        }
    }
}
