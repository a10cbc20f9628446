package unnamed;

import java.io.IOException;
import java.util.List;

/**
 * A radio driven over USB CAT: identification, state readback and restore, frequency, keying and
 * the optional level controls. A control that a model lacks keeps its default, which reports the
 * control as unavailable on that model (or the power source as UNKNOWN).
 */
public interface RadioControl2 extends BandTuner {

    RigModel getModel();

    LikelihoodProfile getCapabilities();

    /** True when this driver has been qualified for the connected model. */
    boolean isSupportedModel();

    /** Probes the radio and returns its identity and state. */
    RadioStatus2 detectModel() throws IOException;

    RadioStatus2 readState(boolean includeSide) throws IOException;

    /** Puts back a state read earlier by {@link #readState}; returns the verification text. */
    String applyExplicitState(RadioStatus2 state) throws IOException;

    String setFrequency(long frequencyHz) throws IOException;

    String startTx() throws IOException;

    /** Keys the transmitter; keepKeying is told before the key-up command is sent. */
    String transmit(FrameCallback keepKeying) throws IOException;

    /** Returns the radio to receive and confirms it. */
    String verifyRxState() throws IOException;

    List getBandsForFrequency(long frequencyHz);

    int getPowerLimit(PowerSource source);

    int maxPowerForBand(PowerSource source, Band band);

    default PowerSource readPowerSource() throws IOException {
        return PowerSource.UNKNOWN;
    }

    default int readRfPower() {
        SpotClient.raiseIo("RF power readback is unavailable on " + getModel().label + ".");
        return -1;
    }

    default int setAudioInputLevel(int level) throws IOException {
        throw new IOException("USB transmit audio level is unavailable on " + getModel().label + ".");
    }

    default int readAudioInputLevel() throws IOException {
        throw new IOException("USB transmit audio level is unavailable on " + getModel().label + ".");
    }

    default int setAudioOutputLevel(int level) throws IOException {
        throw new IOException("USB receive audio level is unavailable on " + getModel().label + ".");
    }

    default int readAudioOutputLevel() throws IOException {
        throw new IOException("USB receive audio level is unavailable on " + getModel().label + ".");
    }

    /**
     * The top of the level range setAudioOutputLevel takes: CI-V radios send the level as 0..255;
     * the ASCII-command radios override it with their own range.
     */
    default int rxAudioMax() {
        return 255;
    }

    // The receive-level calibration (CalibrationController) works on the USB receive output
    // level through these: the range is rxAudioMax's and a step is set and confirmed by
    // setAudioOutputLevel.

    default int getMaxLevel() {
        return rxAudioMax();
    }

    /** The receive output level the radio holds now (the level a failed calibration restores). */
    default int getOutputMax() throws IOException {
        return readAudioOutputLevel();
    }

    default int setReceiveLevel(int level) throws IOException {
        return setAudioOutputLevel(level);
    }

    /** The largest step of the level search: a fifth of the range (51 of 0..255, 19 of 0..99). */
    default int getMaxStep() {
        return Math.max(1, rxAudioMax() / 5);
    }

    /** The step down while the chosen level still clips: a twentieth of the range (13, 5). */
    default int getLevelStep() {
        return Math.max(1, Math.round(rxAudioMax() / 20f));
    }

    /**
     * The receive level scales the band's audio on every model, so a quiet measurement tells
     * nothing about headroom; a radio whose level is judged on noise alone overrides this.
     */
    default boolean requiresValidSample() {
        return true;
    }

    default MeterReadings readRadioSnapshot() throws IOException {
        throw new IOException("Power and SWR meters are unavailable on " + getModel().label + ".");
    }

    /** A radio without its own tuning refuses every sweep kind; rejectSweepMode always throws. */
    default RadioSession4 startTune(int kind, Band band) throws IOException {
        rejectSweepMode(kind, band);
        return null;
    }

    /**
     * A Tune with the operator's options: a radio that needs no confirmation tunes as startTune
     * does.
     */
    @Override
    default RadioSession4 tuneBand(int kind, Band band, TuneOptions options) throws IOException {
        return startTune(kind, band);
    }

    /** Refuses a sweep kind this radio does not offer. */
    default void rejectSweepMode(int sweepKind, Band band) {
        SpotClient.raiseIo(getModel().label + " sweep kind " + sweepKind
                + " is unavailable" + (band == null ? "." : " on " + band.label + "."));
    }

    /**
     * Writes one radio setting, trying up to attempts times. The radios in the tree have no CAT
     * command for writing settings, so the default refuses with the radio and setting named.
     */
    default Object applySetting(int attempts, RadioSetting setting) throws IOException {
        throw new IOException(getModel().label + " has no CAT command to set " + setting.name);
    }
}
