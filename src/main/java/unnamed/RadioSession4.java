package unnamed;

import java.io.IOException;

/**
 * A radio session used by a Tune operation. Closing it restores the radio
 * state changed by the session.
 */
public interface RadioSession4 extends AutoCloseable {

    TuneRestriction getCapabilities();

    MeterReadings readStatus() throws IOException;

    SpotSupport setFrequency(long frequencyHz) throws IOException;

    SpotSupport readFrequencyState() throws IOException;

    String readRadioName() throws IOException;

    /** Returns the tuning type of this session; 1 by default. */
    default int getTunerType() {
        // Sessions that tune differently override this. The G90 session returns 2.
        return 1;
    }

    /** Returns the SWR sweep emission profile; sessions have none by default. */
    default SweepProfile getSwrSweepProfile() throws IOException {
        // Callers must handle this IOException for every session that does not supply its own
        // profile.
        throw new IOException(
                "This tuning session has no verified SWR sweep emission profile.");
    }

    /** Marks the Tune operation as completed. */
    default void onTuneComplete() {
    }

    /** Restores and verifies the state changed by this Tune operation. */
    RadioStatusReport restoreState();

    /** Restores the radio state and fails when the restoration was incomplete. */
    @Override
    default void close() {
        // Restoration always runs first. Only afterwards does an incomplete report turn into an
        // I/O failure.
        RadioStatusReport report = restoreState();
        if (!report.isComplete()) {
            SpotClient.raiseIo(
                    "Radio restoration failed: " + report.summary());
        }
    }

    /** Returns the model identifier; 1 by default. */
    default int getModelId() {
        return 1;
    }
}
