/*
 * Runs PCM generation as a Callable but delivers the outcome through a CompletableFuture, not the
 * return value. call passes the stored message, mode and note to Encoder.generatePcm. It completes
 * the future with the resulting samples, or completes it exceptionally on failure.
 */
package unnamed;

import app.belleto.app.Encoder;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public final class AsyncLookupTask implements Callable {
    public final Encoder encoder;
    public final CompletableFuture future;
    public final String message;
    public final FtMode mode;
    public final int note;

    public AsyncLookupTask(Encoder encoder, CompletableFuture completableFuture, String str, FtMode ftMode, int i) {
        this.encoder = encoder;
        this.future = completableFuture;
        this.message = str;
        this.mode = ftMode;
        this.note = i;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        Encoder encoder = this.encoder;
        CompletableFuture completableFuture = this.future;
        String str = this.message;
        FtMode ftMode = this.mode;
        int i = this.note;
        try {
            // call always returns null, so callers must wait on the future. Errors other than
            // LinkageError propagate and leave the future incomplete.
            completableFuture.complete(encoder.generatePcm(str, ftMode, i).samples);
            return null;
        } catch (RuntimeException | LinkageError th) {
            completableFuture.completeExceptionally(th);
            return null;
        }
    }
}
