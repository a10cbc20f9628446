package unnamed;

import java.io.IOException;

/**
 * The CI-V calls a Tune session makes on an Icom (CI-V) radio, as a RadioPort. Kind 1 starts the radio's
 * built-in ATU cycle; kind 0 keys a plain carrier for an external or reduced-power tune. Every
 * other call is the same for both kinds.
 */
public final class TuneAction implements RadioPort {
    public final CivRadio radio;
    public final int kind;

    public TuneAction(CivRadio radio, int kind) {
        this.radio = radio;
        this.kind = kind;
    }

    @Override
    public RadioStatus2 getState() {
        return radio.readState(false);
    }

    /** Starts the Tune transmission and returns the radio's confirmation text. */
    @Override
    public String readRadioName() throws IOException {
        return kind == 1 ? radio.startBuiltInTuner() : radio.startTx();
    }

    /** Returns the radio to receive and reads the frequency back. */
    @Override
    public SpotSupport readFrequencyState() throws IOException {
        return radio.readRxFrequency();
    }

    /** setFrequency throws unless the radio confirms the exact frequency, so both halves match it. */
    @Override
    public SpotSupport seekTo(long frequencyHz) throws IOException {
        radio.setFrequency(frequencyHz);
        return new SpotSupport(frequencyHz, frequencyHz);
    }

    @Override
    public int setPower(int powerRaw) throws IOException {
        // On the CI-V radios audioOutputCommand holds the RF power level command.
        return radio.setLevel(radio.audioOutputCommand(), powerRaw, "RF power");
    }

    /** The antenna tuner state: 0 bypass, 1 on, 2 tuning. */
    @Override
    public int getCount() {
        return radio.readTunerState();
    }

    @Override
    public MeterReadings readNext() throws IOException {
        return radio.readRadioSnapshot();
    }

    /** Switches the tuner on or to bypass and returns the confirmed state. */
    @Override
    public int computeCode(boolean enabled) {
        return radio.setTuner(enabled);
    }
}
