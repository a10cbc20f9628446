/*
 * Passes a failure to a consumer as an ItemGroup with code 3, carrying the message that
 * DecoderCore.failureMessage builds from the throwable.
 */
package unnamed;

import java.util.function.Consumer;

public final class ErrorDispatchTask implements Runnable {
    public final int kind;
    public final Consumer consumer;
    public final Throwable error;

    public ErrorDispatchTask(Consumer consumer, Throwable error, int i) {
        this.kind = i;
        this.consumer = consumer;
        this.error = error;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Throwable th = this.error;
        Consumer consumer = this.consumer;
        // Both branches are identical, so the kind value does not change the outcome.
        switch (i) {
            case 0:
                consumer.accept(new ItemGroup(3, DecoderCore.failureMessage(th)));
                return;
            default:
                consumer.accept(new ItemGroup(3, DecoderCore.failureMessage(th)));
                return;
        }
    }
}
