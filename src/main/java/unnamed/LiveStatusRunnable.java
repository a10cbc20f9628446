package unnamed;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Club Log panel's live status refresh (its uploader and its task host). Kind 0 schedules a
 * kind 1 refresh only while active is set. Kind 1 refreshes the status and then posts the
 * follow-up.
 */
public final class LiveStatusRunnable implements Runnable {
    public final ClubLogPanel owner; public final AtomicBoolean active; public final Runnable next; public final int kind;
    public LiveStatusRunnable(ClubLogPanel owner, AtomicBoolean active, Runnable next, int kind) { this.owner = owner; this.active = active; this.next = next; this.kind = kind; }
    @Override public final void run() { switch (kind) {
    case 0:
        if (active.get()) this.owner.taskRunner.schedule(new LiveStatusRunnable(owner, active, next, 1), "clublog-live-status"); return;
    default:
        // A failed refresh is logged by class name only and does not stop the chain, because the
        // follow-up is still posted.
        ClockHost host = this.owner.taskRunner; try {
                    // refreshStatus can throw GeneralSecurityException without declaring it
                    if (false) { throw (GeneralSecurityException) null; }
                    this.owner.clubLog.refreshStatus(); }
                catch(GeneralSecurityException | RuntimeException | LinkageError error) { host.log("CLUBLOG|event=LIVE_STATUS_FAILED|error=" + error.getClass().getSimpleName()); }
        host.post(new ConditionalRunnable(active, next, 0)); return; } } }
