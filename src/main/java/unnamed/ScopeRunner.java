package unnamed;

import java.util.function.Consumer;

import kotlin.Unit;

/**
 * The suspend blocks that the flow and scope helpers start as coroutines, one per kind:
 * kind 0 is the body of a constraint controller's callback flow (it listens to the tracker and
 * sends each state until the channel closes), kind 1 collects a buffered flow into the channel a
 * producer coroutine hands it, and kind 7 runs a block with the state of a lazily opened scope.
 * create binds a fresh copy to its receiver and completion; apply runs that copy's first step.
 */
public final class ScopeRunner extends LambdaBase implements BinaryFunction, CoroutineFactory {
    /** Kind 0: the ChannelFlow; kind 1: the BufferedFlow. */
    public final Object owner;
    /** Kind 7: the block and the state it receives. */
    public final BinaryFunction block;
    public final Object state;
    public final int kind;
    /** The receiver the block was started with (the producer coroutine or the scope). */
    public Object receiver;
    public int label;
    /** Kind 0: the listener registered with the tracker, removed when the channel closes. */
    public Consumer<Object> listener;

    public ScopeRunner(Object owner, Dispatcher completion, int kind) {
        super(2, completion);
        this.owner = owner;
        this.block = null;
        this.state = null;
        this.kind = kind;
    }

    public ScopeRunner(BinaryFunction block, Object state, Dispatcher completion, int kind) {
        super(2, completion);
        this.owner = null;
        this.block = block;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public final Dispatcher create(Object receiver, Dispatcher completion) {
        ScopeRunner copy = this.kind == 7
                ? new ScopeRunner(this.block, this.state, completion, this.kind)
                : new ScopeRunner(this.owner, completion, this.kind);
        copy.receiver = receiver;
        return copy;
    }

    @Override
    public final Object apply(Object receiver, Object completion) {
        return ((ScopeRunner) create(receiver, (Dispatcher) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.kind) {
            case 0: {
                if (this.label != 0) {
                    ActivationUtils.throwIfFailure(result);
                    return Unit.INSTANCE;
                }
                ActivationUtils.throwIfFailure(result);
                ChannelFlow flow = (ChannelFlow) this.owner;
                ChannelProducer producer = (ChannelProducer) this.receiver;
                // A state the controller calls constrained is sent as "not met" with the
                // controller's reason code; any other state as met.
                this.listener = value -> producer.trySend(flow.isValid(value)
                        ? new ConstraintState(flow.getCapacity()) : ConstraintState.MET);
                flow.channel.addListener(this.listener);
                this.label = 1;
                Consumer<Object> registered = this.listener;
                Object closed = producer.awaitClose(() -> flow.channel.removeListener(registered), this);
                if (closed == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            }
            case 1: {
                if (this.label != 0) {
                    ActivationUtils.throwIfFailure(result);
                    return Unit.INSTANCE;
                }
                ActivationUtils.throwIfFailure(result);
                this.label = 1;
                Object collected = ((BufferedFlow) this.owner).collectTo((ChannelProducer) this.receiver, this);
                if (collected == suspended) {
                    return suspended;
                }
                return Unit.INSTANCE;
            }
            case 7: {
                if (this.label != 0) {
                    ActivationUtils.throwIfFailure(result);
                    return result;
                }
                ActivationUtils.throwIfFailure(result);
                this.label = 1;
                return this.block.apply(this.state, this);
            }
            default:
                throw new IllegalStateException("ScopeRunner kind " + this.kind);
        }
    }
}
