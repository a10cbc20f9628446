/*
 * Posts a receive status line to the activity's status bar on the UI thread. Kind 0 reports a
 * finished decode that is waiting for the next window, and any other kind reports a decode error.
 */
package unnamed;

public final class DecodeStatusTask implements Runnable {
    public final int kind;
    public final ExchangeBuilder builder;

    public DecodeStatusTask(final ExchangeBuilder builder, final int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final ExchangeBuilder builder = this.builder;
        switch (kind) {
            case 0: {
                // Both branches reach the binding through the builder's cache, which must be a
                // ReceiveHostAdapter or the cast fails.
                final ActivityBinding binding = (ActivityBinding)((ReceiveHostAdapter)builder.cache).activity.statusBar.binding;
                binding.runOnUi(new DeferredAction3(binding, "RX: decoded; waiting for next window", 1));
                return;
            }
            default: {
                final ActivityBinding binding = (ActivityBinding)((ReceiveHostAdapter)builder.cache).activity.statusBar.binding;
                binding.runOnUi(new DeferredAction3(binding, "RX: decode error", 1));
                return;
            }
        }
    }
}
