/*
 * Base for a flow that carries a context, a buffer capacity and an overflow policy, with
 * subclasses supplying collectTo and create. collect wraps the downstream mapper in a FlowBuilder
 * and runs it in a scope tied to the caller's dispatcher. fuse merges a new context, capacity and
 * overflow policy into these settings and makes a new instance only when something changed.
 * produceIn starts a coroutine that fills a channel sized from these settings. toString shows only
 * the settings that differ from their defaults.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.Unit;

public abstract class BufferedFlow implements FlowCollector, FlowPredicate, Fusable {
    public final Composable context;
    /**
     * Negative sentinels are handled specially: -3 is left out of toString and becomes -2 in
     * produceIn, and fuse treats both -3 and -2 as values that give way to the other side's
     * capacity.
     */
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    public abstract Object collectTo(ChannelProducer channelProducer, Dispatcher dispatcher);

    public abstract BufferedFlow create(Composable composable, int i, BufferOverflow bufferOverflow);

    public BufferedFlow(Composable composable, int i, BufferOverflow bufferOverflow) {
        this.context = composable;
        this.capacity = i;
        this.onBufferOverflow = bufferOverflow;
    }

    @Override
    public Object collect(Mapper mapper, Dispatcher dispatcher) {
        FlowBuilder flowBuilder = new FlowBuilder(mapper, BufferedFlow.this, null, 0);
        DispatchSink dispatchSink = new DispatchSink(dispatcher, dispatcher.getScheduler());
        Object scopedFlowBuilder = FlowUtils.collectScoped(dispatchSink, dispatchSink, flowBuilder);
        // A suspending collection returns the suspension marker unchanged so the caller suspends
        // too; otherwise the result is Unit.
        return scopedFlowBuilder == CoroutineSingletons.COROUTINE_SUSPENDED ? scopedFlowBuilder : Unit.INSTANCE;
    }

    @Override
    public final FlowPredicate fuse(Composable composable, int i, BufferOverflow bufferOverflow) {
        int i2 = this.capacity;
        Composable composable2 = this.context;
        Composable merge = composable.plus(composable2);
        BufferOverflow bufferOverflow2 = BufferOverflow.SUSPEND;
        BufferOverflow bufferOverflow3 = this.onBufferOverflow;
        // Capacities are combined only when the requested policy is SUSPEND; otherwise the given
        // capacity and policy replace the current ones. Under SUSPEND, a current -3 keeps the
        // incoming value, an incoming -3 or -2 takes the current one, a current -2 keeps the
        // incoming one, and two real sizes add up, e.g. 64 and 16 give 80.
        if (bufferOverflow == bufferOverflow2) {
            if (i2 != -3) {
                if (i == -3) {
                    i = i2;
                } else if (i2 != -2) {
                    if (i == -2) {
                        i = i2;
                    } else {
                        // add both capacities, saturating on overflow
                        i += i2;
                        // A sum past Integer.MAX_VALUE wraps negative, so it is pinned to
                        // MAX_VALUE; e.g. MAX_VALUE plus 1 stays MAX_VALUE.
                        if (i < 0) {
                            i = Integer.MAX_VALUE;
                        }
                    }
                }
            }
            // Under SUSPEND the existing overflow policy is kept, not the incoming SUSPEND.
            bufferOverflow = bufferOverflow3;
        }
        // Returns this when context, capacity and policy all match, so repeated fusing with the
        // same settings makes no new objects.
        return (!BelletoUtils.objectsEqual(merge, composable2) || i != i2 || bufferOverflow != bufferOverflow3) ? create(merge, i, bufferOverflow) : this;
    }

    public ChannelProducer produceIn(RequestProvider requestProvider) {
        int i = this.capacity;
        // The -3 sentinel is turned into -2 before the channel is created.
        if (i == -3) {
            i = -2;
        }
        int defaultWithArgs = i;
        ScopeRunner scopeRunner = new ScopeRunner(BufferedFlow.this, null, 1);
        BufferedChannel channel = ActivationUtils.createChannel(defaultWithArgs, this.onBufferOverflow);
        Composable request = requestProvider.getRequest();
        Composable composable = this.context;
        Composable context = AdifLotwUtils.withDispatcherContext(request, composable, true);
        DefaultDispatcher defaultDispatcher = Dispatchers.Default;
        // Dispatchers.Default is added only when the context is not already Default and has no
        // element under the MIGRATION_0 key.
        ChannelProducer produceCoroutine = new ChannelProducer(context != defaultDispatcher && context.get(ClubLogClient.MIGRATION_0) == null ? context.plus(defaultDispatcher) : context, channel);
        // The ATOMIC start runs the producer even if it is cancelled before it begins.
        produceCoroutine.startCoroutine(CoroutineStart.ATOMIC, produceCoroutine, scopeRunner);
        return produceCoroutine;
    }

    @Override
    public String toString() {
        ArrayList arrayList = new ArrayList(4);
        EmptyContext emptyContext = EmptyContext.instance;
        Composable composable = this.context;
        if (composable != emptyContext) {
            arrayList.add("context=" + composable);
        }
        int i = this.capacity;
        if (i != -3) {
            arrayList.add("capacity=" + i);
        }
        BufferOverflow bufferOverflow = BufferOverflow.SUSPEND;
        BufferOverflow bufferOverflow2 = this.onBufferOverflow;
        if (bufferOverflow2 != bufferOverflow) {
            arrayList.add("onBufferOverflow=" + bufferOverflow2);
        }
        // Example: a flow with an empty context, capacity 64 and SUSPEND prints as its class name
        // followed by [capacity=64].
        return getClass().getSimpleName() + '[' + CollectionsUtil.joinToString(arrayList, ", ", null, null, null, 62) + ']';
    }
}
