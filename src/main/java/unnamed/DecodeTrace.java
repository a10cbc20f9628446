package unnamed;

/**
 * The decoder's per-window notes as the receive host writes them. The notes themselves live in
 * the decoder's ReceiveWindowHistory, so the diagnostics that read that history see every line
 * written here.
 */
public final class DecodeTrace {
    public final ReceiveWindowHistory history;

    public DecodeTrace(ReceiveWindowHistory history) {
        this.history = history;
    }

    public void setWindowNote(FtMode mode, long timestamp, SlotKind context, String note) {
        history.setWindowNote(mode, timestamp, context, note);
    }

    public void recordNote(DecodeJob job, String text) {
        history.recordNote(job, text);
    }

    public void recordCaptureSummary(DecodeJob job) {
        history.recordCaptureSummary(job);
    }

    /** A finished decode search is noted under the window and stage it searched. */
    public void recordResult(CalibrationRequest request, ClientContext result) {
        history.logSearchResult(request, result);
    }
}
