package unnamed;

import java.io.IOException;

/**
 * A radio that tunes its antenna tuner for a band with the caller's options (the session-scoped
 * confirmations among them); it throws ConfirmationRequiredException while one is missing.
 */
public interface BandTuner {
    RadioSession4 tuneBand(int kind, Band band, TuneOptions options) throws IOException;
}
