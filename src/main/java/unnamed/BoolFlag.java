package unnamed;

/**
 * A job completed from outside: complete(value) finishes it with that value (waiting for its
 * children, if any), rather than reporting a coroutine's own result.
 */
public class BoolFlag extends SupervisedJob {
    public BoolFlag(BoolBase parent) {
        super(parent);
    }

    @Override
    public void complete(Object value) {
        Object state = makeCompletingIfActive(value);
        if (state != AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN && state != COMPLETING_ALREADY) {
            postToThread(state);
        }
    }
}
