/*
 * Flow source backed by a CoroutineRunner: run passes cursor and canceller to the runner and
 * reports the call as suspended. fuse keeps this object where fusing changes nothing and otherwise
 * wraps it in a FlowOperator with the requested settings.
 */
package unnamed;

public final class ChannelFlowSink implements Reference3, FlowPredicate, Fusable {
    public final CoroutineRunner channel;

    public ChannelFlowSink(CoroutineRunner channel) {
        this.channel = channel;
    }

    @Override
    public final Object run(Cursor cursor, Canceller canceller) {
        channel.run(cursor, canceller);
        // COROUTINE_SUSPENDED is returned whatever channel.run returns.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    @Override
    public final FlowPredicate fuse(Composable barrier, int cancelled, BufferOverflow overflow) {
        // Fusing changes nothing for these capacity and overflow combinations
        if ((cancelled >= 0 && cancelled < 2 || cancelled == -2) && overflow == BufferOverflow.DROP_OLDEST
                || (cancelled == 0 || cancelled == -3) && overflow == BufferOverflow.SUSPEND) {
            return this;
        }
        // Every other capacity and overflow pair gets a FlowOperator over this sink, with 0 as its
        // last argument.
        return new FlowOperator(this, barrier, cancelled, overflow, 0);
    }
}
