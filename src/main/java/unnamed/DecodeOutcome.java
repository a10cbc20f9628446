package unnamed;

/**
 * What recording one decode batch in the logbook's decode history did: the station tracker's
 * update, whether the batch was written, whether it raised a watch alert, the activation
 * reference found in it ("" for none), and the station summaries before and after the write (null
 * when the recorder is not tracking or the batch was rejected).
 */
public final class DecodeOutcome {
    public final TrackerUpdate update;
    public final boolean written;
    public final boolean alert;
    public final String reference;
    public final StationSummary before;
    public final StationSummary after;

    public DecodeOutcome(TrackerUpdate update, boolean written, boolean alert, String reference,
                         StationSummary before, StationSummary after) {
        this.update = update;
        this.written = written;
        this.alert = alert;
        this.reference = reference;
        this.before = before;
        this.after = after;
    }
}
