package unnamed;

import java.util.List;

/** Sends one receive window's decodes to PSK Reporter, on the reporter's upload thread. */
public final class PskUploadTask implements Runnable {
    public final PskReporterClient reporter;
    public final String myCall;
    public final String locator;
    public final long frequency;
    public final FtMode mode;
    public final List<Candidate> batch;

    public PskUploadTask(PskReporterClient reporter, String myCall, String locator, long frequency,
            FtMode mode, List<Candidate> batch) {
        this.reporter = reporter;
        this.myCall = myCall;
        this.locator = locator;
        this.frequency = frequency;
        this.mode = mode;
        this.batch = batch;
    }

    @Override
    public void run() {
        // The reporter may have been suspended while the window waited in the queue.
        if (reporter.suspended) {
            return;
        }
        try {
            int sent = reporter.uploader.sendDecodes(myCall, locator, frequency, mode, batch);
            if (sent > 0) {
                reporter.log("PSK Reporter: sent " + sent + " spots (" + mode.label + ")");
            }
        } catch (Exception e) {
            // Unsent records stay queued in the uploader and go out with a later window.
            reporter.log("PSK Reporter upload failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " " + e.getMessage())
                    + " pending=" + reporter.uploader.pendingCount());
        }
    }
}
