package unnamed;

/**
 * Runs a flow's collection block inside its own scope coroutine, in the calling thread, as far as
 * its first suspension (the scope that a channel-backed flow collects in).
 */
public final class FlowUtils {

    private FlowUtils() {
    }

    /**
     * Starts block with receiver and scope as its continuation. COROUTINE_SUSPENDED is returned
     * while the block or the children of the scope still run; the scope then resumes its caller.
     * Otherwise the scope completes at once: its value is returned, and a failure (the block's own
     * or a child's) is thrown.
     */
    public static Object collectScoped(DispatchSink scope, Object receiver, BinaryFunction block) {
        Object result;
        try {
            AlignmentWindow.checkArity(2, block);
            result = block.apply(receiver, scope);
        } catch (Throwable e) {
            // A throw from block is captured as a failure value, so the scope completes with it.
            result = new HandledFailure(e, false);
        }
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        if (result == suspended) {
            return suspended;
        }
        Object state = scope.makeCompleting(result);
        if (state == AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN) {
            return suspended;
        }
        if (state instanceof HandledFailure) {
            throw FlowUtils.<RuntimeException>sneakyThrow(((HandledFailure) state).cause);
        }
        return AdifLotwUtils.unboxState(state);
    }

    /** Rethrows any Throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
