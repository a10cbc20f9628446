package unnamed;

import java.util.function.Consumer;

/**
 * Passes each value on to another consumer unchanged, so a caller's error handler can be given
 * where a task runner wants its own callback. kind only tells the call sites apart.
 */
public final class ForwardingCallback implements Consumer {
    public final Consumer target;
    public final int kind;

    public ForwardingCallback(Consumer target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        target.accept(value);
    }
}
