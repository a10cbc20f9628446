package unnamed;

import android.app.job.JobParameters;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * The suspend blocks of the flow copies, one per kind, in ScopeRunner's shape (create binds a fresh
 * copy to its receiver and completion, apply runs that copy's first step):
 * kind 0 is BufferedFlow.collect's scope block: the flow is produced into a channel in the
 * collecting scope, and every element is emitted to the collector until the channel closes;
 * kind 2 is the network constraint's callback flow: the receiver is the producer coroutine, which
 * gets MET while the required network is available and "not met" once it is lost, until the
 * channel closes and the callback is unregistered;
 * kind 6 is the constraint tracker's listen block (WorkConstraintsTracker.listen): every controller
 * of the tracker that applies to the spec runs its constraint stream in a producer of its own, the
 * states are combined (the first controller's "not met" wins, MET when all are met, nothing until
 * each controller has reported), and each change of the combined state goes to the callback.
 */
public final class FlowBuilder extends LambdaBase implements BinaryFunction, CoroutineFactory {
    /** Kind 0: the collector (Mapper); kind 2: the WorkConstraints. */
    public final Object first;
    /** Kind 0: the BufferedFlow; kind 2: the ConnectivityConstraintController. */
    public final Object second;
    public final int kind;
    /** Kind 6: the callback that gets the spec's combined constraint state. */
    public final Object third;
    /** The receiver the block was started with (kind 0: the scope; kind 2: the producer coroutine). */
    public Object receiver;
    public int label;
    /** Kind 0: the producer the flow runs in. */
    public ChannelProducer producer;
    /** Kind 6: the tagged states of all controllers' producers, each controller's latest, the last combined. */
    public BufferedChannel states;
    public ConstraintState[] latest;
    public ConstraintState combined;

    public FlowBuilder(Object first, Object second, Dispatcher completion, int kind) {
        this(first, second, null, completion, kind);
    }

    public FlowBuilder(Object first, Object second, Object third, Dispatcher completion, int kind) {
        super(2, completion);
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final Dispatcher create(Object receiver, Dispatcher completion) {
        FlowBuilder copy = new FlowBuilder(this.first, this.second, this.third, completion, this.kind);
        copy.receiver = receiver;
        return copy;
    }

    @Override
    public final Object apply(Object receiver, Object completion) {
        return ((FlowBuilder) create(receiver, (Dispatcher) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                return emitAll(result);
            case 2:
                return trackNetwork(result);
            case 6:
                return trackConstraints(result);
            default:
                throw new IllegalStateException("FlowBuilder kind " + kind + " is not a flow block");
        }
    }

    /**
     * Label 0 starts the producer, 1 waits for an element, 2 for the collector to take it. A
     * channel closed without a cause ends the collection normally; a close cause, or a failure of
     * the collector, ends it with that failure, and the channel is closed with it so the producer
     * stops as well.
     */
    private Object emitAll(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Mapper collector = (Mapper) this.first;
        try {
            if (this.label == 0) {
                ActivationUtils.throwIfFailure(result);
                this.producer = ((BufferedFlow) this.second).produceIn((RequestProvider) this.receiver);
            } else if (this.label == 1) {
                if (result instanceof Failure && closedNormally()) {
                    return Unit.INSTANCE;
                }
                ActivationUtils.throwIfFailure(result);
                this.label = 2;
                if (collector.apply(result, this) == suspended) {
                    return suspended;
                }
            } else {
                ActivationUtils.throwIfFailure(result);
            }
            BufferedChannel channel = this.producer.channel;
            while (true) {
                if (channel.isClosedForReceive()) {
                    Throwable cause = channel.getCloseCause();
                    if (cause != null) {
                        throw cause;
                    }
                    return Unit.INSTANCE;
                }
                this.label = 1;
                Object element;
                try {
                    element = channel.receive(this);
                } catch (IllegalStateException closed) {
                    // The channel closed between the check and the receive.
                    if (closedNormally()) {
                        return Unit.INSTANCE;
                    }
                    throw closed;
                }
                if (element == suspended) {
                    return suspended;
                }
                this.label = 2;
                if (collector.apply(element, this) == suspended) {
                    return suspended;
                }
            }
        } catch (Throwable failure) {
            if (this.producer != null) {
                this.producer.channel.close(failure);
            }
            throw FlowBuilder.<RuntimeException>sneakyThrow(failure);
        }
    }

    private boolean closedNormally() {
        BufferedChannel channel = this.producer.channel;
        return channel.isClosedForReceive() && channel.getCloseCause() == null;
    }

    /**
     * Label 0 registers the callback for the constraint's network request and waits for the
     * channel to close; a spec without a network request closes the channel at once. Label 1 is
     * the return from that wait.
     */
    private Object trackNetwork(Object result) {
        ActivationUtils.throwIfFailure(result);
        if (this.label != 0) {
            return Unit.INSTANCE;
        }
        WorkConstraints constraints = (WorkConstraints) this.first;
        ConnectivityManager connectivity = ((ConnectivityConstraintController) this.second).connectivityManager;
        ChannelProducer channel = (ChannelProducer) this.receiver;
        NetworkRequest request = constraints.a();
        if (request == null) {
            channel.channel.close(null);
            return Unit.INSTANCE;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                channel.trySend(ConstraintState.MET);
            }

            @Override
            public void onLost(Network network) {
                channel.trySend(new ConstraintState(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY));
            }
        };
        connectivity.registerNetworkCallback(request, callback);
        this.label = 1;
        // awaitClose runs the unregistration exactly once, also when the wait is cancelled.
        Object closed = channel.awaitClose(() -> connectivity.unregisterNetworkCallback(callback), this);
        if (closed == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return closed;
        }
        return Unit.INSTANCE;
    }

    /**
     * Label 0 starts one producer per applicable controller; each sends its states, tagged with the
     * controller's index, into one channel. Label 1 takes the next tagged state, and the combined
     * state goes to the callback when it differs from the last one handed on.
     */
    private Object trackConstraints(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        WorkSpec spec = (WorkSpec) this.second;
        ResultCallback3 callback = (ResultCallback3) this.third;
        if (this.label == 0) {
            ActivationUtils.throwIfFailure(result);
            ArrayList<WorkConstraintSource> sources = new ArrayList<>();
            for (Object item : ((MessageLog) this.first).items) {
                WorkConstraintSource source = (WorkConstraintSource) item;
                if (source.accepts(spec)) {
                    sources.add(source);
                }
            }
            if (sources.isEmpty()) {
                return Unit.INSTANCE;
            }
            BufferedChannel merged = ActivationUtils.createChannel(Integer.MAX_VALUE, BufferOverflow.SUSPEND);
            this.states = merged;
            this.latest = new ConstraintState[sources.size()];
            Composable context = ((RequestProvider) this.receiver).getRequest();
            for (int i = 0; i < sources.size(); i++) {
                final int index = i;
                ConstraintStream stream = sources.get(i).createRequest(spec.constraints);
                ChannelProducer producer = new ChannelProducer(context.plus(stream.context),
                        ActivationUtils.createChannel(stream.capacity, stream.onBufferOverflow)) {
                    @Override
                    public boolean trySend(Object element) {
                        return merged.trySend(new Object[] {index, element});
                    }
                };
                producer.startCoroutine(CoroutineStart.ATOMIC, producer, (BinaryFunction) stream.block);
            }
        } else {
            ActivationUtils.throwIfFailure(result);
            accept((Object[]) result, spec, callback);
        }
        while (true) {
            this.label = 1;
            Object element = this.states.receive(this);
            if (element == suspended) {
                return suspended;
            }
            accept((Object[]) element, spec, callback);
        }
    }

    private void accept(Object[] tagged, WorkSpec spec, ResultCallback3 callback) {
        this.latest[(Integer) tagged[0]] = (ConstraintState) tagged[1];
        ConstraintState next = ConstraintState.MET;
        for (ConstraintState state : this.latest) {
            if (state == null) {
                return;
            }
            if (!state.met) {
                next = state;
                break;
            }
        }
        ConstraintState last = this.combined;
        if (last == null || last.met != next.met || last.reason != next.reason) {
            this.combined = next;
            callback.onResult(spec, next);
        }
    }

    /** Rethrows any Throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
