package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The decode cache key the expected-TX-action check compares (keyState.keyRef), held the way
 * CancelableClock holds its key: it starts inactive, with sequence 0.
 */
public final class CacheHost {
    public static final class KeyState {
        public final AtomicReference<CacheKey> keyRef =
                new AtomicReference<>(new CacheKey(0L, -1L, DecodeAction.CONTEXT, false));
    }

    public final KeyState keyState = new KeyState();
}
