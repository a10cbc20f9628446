/*
 * Turns a Converter into a flow collector by handing each value and the continuation to convert.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import kotlin.Unit;

/** Collector that passes each value to a {@link Converter} call. */
public final class CoroutineAdapter implements ChannelSender {
    public final Converter converter;

    public CoroutineAdapter(@NonNull final Converter converter) {
        super();
        this.converter = converter;
    }

    @Nullable
    @Override
    public final Object apply(final Object value, @NonNull final Continuation2 continuation) {
        Object collectionResult;
        collectionResult = converter.convert(continuation, value);
        // The suspension marker is returned as is so the caller suspends. Any other result from
        // convert is dropped in favor of Unit.
        if (collectionResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return collectionResult;
        }
        return Unit.INSTANCE;
    }
}
