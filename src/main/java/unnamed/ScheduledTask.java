/*
 * Runnable that repeatedly runs one spot-poller job, chosen by kind. Each run clears its job
 * field, polls once and, while the poller is still polling, schedules a new task of the same kind
 * and stores it in that field. Kinds 0 and 2 repeat every 60000 ms; kind 1 uses the poller's
 * interval.
 */
package unnamed;

public final class ScheduledTask implements Runnable {
    public final int kind;
    public final SpotPoller owner;

    public ScheduledTask(SpotPoller owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                // The field is cleared before polling, so once polling stops it stays null and no
                // job is left referenced.
                owner.potaJob = null;
                owner.pollSota();
                if (owner.polling) {
                    owner.potaJob = new ScheduledTask(owner, 0);
                    owner.host.activity.scheduler.schedule(owner.potaJob, Math.max(0L, 60000L));
                }
            }
            case 1 -> {
                owner.sotaJob = null;
                owner.pollWwff();
                // The interval is read after the poll, so a change made during the poll applies to
                // the next delay. Math.max turns a negative interval into an immediate run.
                long period = owner.pollIntervalMs;
                if (owner.polling) {
                    owner.sotaJob = new ScheduledTask(owner, 1);
                    owner.host.activity.scheduler.schedule(owner.sotaJob, Math.max(0L, period));
                }
            }
            default -> {
                owner.wwffJob = null;
                owner.pollPota();
                if (owner.polling) {
                    owner.wwffJob = new ScheduledTask(owner, 2);
                    owner.host.activity.scheduler.schedule(owner.wwffJob, Math.max(0L, 60000L));
                }
            }
        }
    }
}
