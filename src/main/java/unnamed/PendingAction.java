package unnamed;

/** A continuation waiting to run once; whoever runs it clears it afterwards. */
public class PendingAction {
    public Runnable continuation;

    public PendingAction(Runnable continuation) {
        this.continuation = continuation;
    }
}
