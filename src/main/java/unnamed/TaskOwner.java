package unnamed;

import java.util.function.Consumer;

/**
 * Owns the background lookups of an activation dialog. Each lookup takes the next generation; its
 * result is handed to the UI only while the owner is open and no newer lookup has started, so a
 * slow catalog search cannot overwrite the answer to a later query.
 */
public final class TaskOwner {
    public final DialogController controller;
    // Runs the result delivery on the UI thread.
    public final Consumer ui;
    public volatile long generation;
    public volatile boolean closed;

    public TaskOwner(DialogController controller, Consumer ui) {
        this.controller = controller;
        this.ui = ui;
    }

    /** True while the owner is open and generation is still the latest lookup. */
    public boolean isCurrent(long generation) {
        return !closed && this.generation == generation;
    }

    /**
     * Posts the result of the lookup of the given generation to its consumer on the UI thread. The
     * check is repeated there, as a newer lookup or close() may come in between.
     */
    public void deliver(long generation, Consumer consumer, Object result) {
        if (!isCurrent(generation)) {
            return;
        }
        ui.accept((Runnable) () -> {
            if (isCurrent(generation)) {
                consumer.accept(result);
            }
        });
    }

    /** Stops all delivery; the generation bump makes work already queued stale. */
    public void close() {
        closed = true;
        generation = generation + 1;
    }
}
