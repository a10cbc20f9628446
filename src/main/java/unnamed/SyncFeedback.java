package unnamed;

/**
 * Reports the steps of a logbook sync (QRZ, Club Log, LoTW) to the screen's log, one
 * "SERVICE|event=..." line each.
 */
public final class SyncFeedback {
    public final ActivityBinding owner;
    public final RuntimeServiceHub runtime;

    public SyncFeedback(ActivityBinding owner, RuntimeServiceHub runtime) {
        this.owner = owner;
        this.runtime = runtime;
    }

    public void post(String event) {
        owner.log(event);
    }
}
