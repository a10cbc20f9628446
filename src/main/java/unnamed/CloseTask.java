/*
 * Wraps a UiPoster's close() as a ThrowingRunnable, so the close can be passed where such a task
 * is expected.
 */
package unnamed;

public final class CloseTask implements ThrowingRunnable {
    public final UiPoster resource;

    public CloseTask(UiPoster resource) {
        this.resource = resource;
    }

    @Override
    public void run() {
        this.resource.close();
    }
}
