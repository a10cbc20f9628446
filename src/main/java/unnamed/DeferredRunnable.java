/*
 * Deferred call into QsoCompletionController.handleLogResult with the stored sink, source and
 * callback.
 */
package unnamed;

public final class DeferredRunnable implements Runnable {
    public final QsoEntry sink;
    public final Range2 source;
    public final SpotRecord callback;
    public final QsoCompletionController owner;
    public final int kind;
    public DeferredRunnable(QsoCompletionController owner, QsoEntry sink, Range2 source, SpotRecord callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sink = sink;
        this.source = source;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The first argument is always the empty string, and kind does not change what run does.
        String str = "";
        this.owner.handleLogResult(str, this.sink, this.source, this.callback);
    }
}
