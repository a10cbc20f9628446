/*
 * Wraps an upstream flow. run wraps the caller's collector in a FlowSink that also gets the
 * settings client and the integer provider, then collects the delegate into it.
 */
package unnamed;

import kotlin.Unit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Flow that wraps each collector in a {@link FlowSink} before collecting from the upstream flow. */
public final class FlowAdapter implements Marker {
    public final IntegerProvider sink;
    public final Marker delegate;
    public final ApiClient settings;

    public FlowAdapter(@NonNull final Marker delegate, @NonNull final ApiClient settings, @NonNull final IntegerProvider sink) {
        this.delegate = delegate;
        this.settings = settings;
        this.sink = sink;
    }

    @Nullable
    @Override
    public final Object run(@NonNull final ChannelSender collector, @NonNull final Continuation2 continuation) {
        Object parkingResult;
        parkingResult = delegate.run(new FlowSink(collector, settings, sink), continuation);
        // A suspended result is passed back unchanged so the caller suspends. Any completed result
        // is replaced by Unit.
        if (parkingResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return parkingResult;
        }
        return Unit.INSTANCE;
    }
}
