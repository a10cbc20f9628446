/*
 * Renders one waterfall frame and is tied to the analysis generation that produced it. run checks
 * under view.lock that the view is not disposed and that the token still equals analysisToken. It
 * then commits the row outside the lock. In finally it clears analyzing only if the token is still
 * current, so a stale task never clears the flag belonging to a newer generation. RuntimeException
 * and LinkageError go to reportError instead of propagating.
 */
package unnamed;

/** Renders one frame if its generation is still current, then clears the busy flag. */
public final class RenderTask implements Runnable {
    public final WaterfallView renderer;
    public final byte level;
    public final boolean flag;
    public final long generation;
    public final int[] data;

    public RenderTask(WaterfallView renderer, long generation, int[] data, boolean flag,
            byte level) {
        this.renderer = renderer;
        this.generation = generation;
        this.data = data;
        this.flag = flag;
        this.level = level;
    }

    @Override
    public final void run() {
        WaterfallView view = renderer;
        long token = generation;
        int[] frame = data;
        boolean stale = flag;
        byte rows = level;
        try {
            Object serialized;
            try {
                serialized = view.lock;
                synchronized (serialized) {
                    // This early return still goes through finally, so a disposed view with a
                    // current token still gets analyzing cleared.
                    if (view.disposed || token != view.analysisToken) { return; }
                }
                // commitRow runs without the lock, so analysisToken can change between the check
                // and the commit.
                view.commitRow(frame, stale, rows);
            } catch (RuntimeException | LinkageError error) {
                view.reportError("render", error);
            }
        } finally {
            synchronized (view.lock) {
                if (token == view.analysisToken) { view.analyzing = false; }
            }
        }
    }
}
