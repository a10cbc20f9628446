package unnamed;

import kotlin.Unit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The producer coroutine of a channel flow (the coroutine library's ProducerCoroutine): its block
 * sends into channel, and the channel closes when the coroutine ends, with the failure when it
 * failed or was cancelled.
 */
public class ChannelProducer extends CoroutineBase {
    public final BufferedChannel channel;

    public ChannelProducer(Composable context, BufferedChannel channel) {
        super(context, true);
        this.channel = channel;
    }

    /** Sends without waiting; false when the channel is closed or has no room. */
    public boolean trySend(Object element) {
        return channel.trySend(element);
    }

    @Override
    public void onSuccess(Object value) {
        channel.close(null);
    }

    /** A failure that closed nothing (the channel was already closed) and was not handled is reported. */
    @Override
    public void onCancelled(Throwable cause, boolean handled) {
        if (!channel.close(cause) && !handled) {
            StationUtils.handleCoroutineException(this.context, cause);
        }
    }

    /**
     * Suspends the producer until the channel is closed, then runs block; block runs exactly once,
     * also when the waiting producer is cancelled instead. Returns Unit, or COROUTINE_SUSPENDED
     * while it waits.
     */
    public Object awaitClose(Runnable block, Dispatcher continuation) {
        AtomicBoolean ran = new AtomicBoolean();
        Invokable finish = cause -> {
            if (ran.compareAndSet(false, true)) {
                block.run();
            }
            return Unit.INSTANCE;
        };
        CompletionSource waiter = new CompletionSource(CompletionSource.MODE_CANCELLABLE, ActivationUtils.intercepted(continuation));
        waiter.arm();
        waiter.onCancel(finish);
        // The block runs before the producer goes on, as it would in the producer's finally.
        channel.invokeOnClose(cause -> {
            finish.invoke(cause);
            Object token = waiter.tryResume(Unit.INSTANCE, null);
            if (token != null) {
                waiter.onClosed(token);
            }
            return Unit.INSTANCE;
        });
        Object result;
        try {
            result = waiter.awaitResult();
        } catch (RuntimeException | Error e) {
            finish.invoke(e);
            throw e;
        }
        if (result != CoroutineSingletons.COROUTINE_SUSPENDED) {
            finish.invoke(null);
        }
        return result;
    }
}
