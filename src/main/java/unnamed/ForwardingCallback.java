package unnamed;

import java.util.function.Consumer;

/**
 * Passes each value on to another consumer unchanged, so a caller's error handler can be given
 * where a task runner wants its own callback. kind only tells the call sites apart. Kind 17 (the
 * LoTW backup import, OperatorPanel) only holds the upload manager in target for the backup steps
 * to read back; it forwards nothing.
 */
public final class ForwardingCallback implements Consumer {
    public final Object target;
    public final int kind;

    public ForwardingCallback(Consumer target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public ForwardingCallback(int kind, Object target) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        ((Consumer) target).accept(value);
    }
}
