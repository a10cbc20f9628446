package unnamed;

/**
 * The stream of constraint states a constraint controller hands to WorkManager: a callback flow
 * whose block registers the platform callback and sends each new state, run in context with a
 * buffer of capacity (-2: the default buffer) that overflows as onBufferOverflow says.
 */
public class ConstraintStream {
    public final Object block;
    public final Composable context;
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    public ConstraintStream(Object block, Composable context, int capacity, BufferOverflow onBufferOverflow) {
        this.block = block;
        this.context = context;
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }
}
