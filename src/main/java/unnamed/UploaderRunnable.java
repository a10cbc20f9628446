package unnamed;

/**
 * Runs a ClubLog upload pass at once on the command queue (ClubLogUploader.scheduleDrain, kind 12),
 * beside the drain job it has already queued. A pass that asks for a retry (2 or 4) is left to
 * that job.
 */
public final class UploaderRunnable implements Runnable {
    public final int kind;
    public final ClubLogUploader uploader;

    public UploaderRunnable(int kind, ClubLogUploader uploader) {
        this.kind = kind;
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        uploader.uploadPending(Clock.nowSupplier.getAsLong());
    }
}
