package unnamed;

import android.app.job.JobParameters;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import kotlin.Unit;

/**
 * The suspend blocks of the flow copies, one per kind, in ScopeRunner's shape (create binds a fresh
 * copy to its receiver and completion, apply runs that copy's first step):
 * kind 0 is BufferedFlow.collect's scope block: the flow is produced into a channel in the
 * collecting scope, and every element is emitted to the collector until the channel closes;
 * kind 2 is the network constraint's callback flow: the receiver is the producer coroutine, which
 * gets MET while the required network is available and "not met" once it is lost, until the
 * channel closes and the callback is unregistered.
 */
public final class FlowBuilder extends LambdaBase implements BinaryFunction, CoroutineFactory {
    /** Kind 0: the collector (Mapper); kind 2: the WorkConstraints. */
    public final Object first;
    /** Kind 0: the BufferedFlow; kind 2: the ConnectivityConstraintController. */
    public final Object second;
    public final int kind;
    /** The receiver the block was started with (kind 0: the scope; kind 2: the producer coroutine). */
    public Object receiver;
    public int label;
    /** Kind 0: the producer the flow runs in. */
    public ChannelProducer producer;

    public FlowBuilder(Object first, Object second, Dispatcher completion, int kind) {
        super(2, completion);
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final Dispatcher create(Object receiver, Dispatcher completion) {
        FlowBuilder copy = new FlowBuilder(this.first, this.second, completion, this.kind);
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

    /** Rethrows any Throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
