package unnamed;

import app.belleto.app.Decoder;
import app.belleto.app.MainActivity;

/** The decode queue counters of the activity's decoder, as the diagnostics report lists them. */
public final class DecoderStats {
    public final MainActivity activity;

    public DecoderStats(MainActivity activity) {
        this.activity = activity;
    }

    /** The running decoder, or null before the runtime attaches. */
    public Decoder decoder() {
        return activity.decoder;
    }
}
