package unnamed;

/**
 * A coroutine scope: the context its coroutines start in. Cancelling the scope cancels the job
 * found in that context under the job key.
 */
public class ContextScope {
    public final Composable context;

    public ContextScope(Composable context) {
        this.context = context;
    }
}
