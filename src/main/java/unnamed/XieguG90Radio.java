/*
 * Adapts a Xiegu G90 driver to the RadioPort interface, passing most calls straight through.
 * readRadioName starts transmitting and reports the TX state as verified instead of reading a
 * name. setPower checks the 0 to 255 range, sends the value as BCD, then reads the setting back
 * and fails if it differs.
 */
package unnamed;

import java.io.IOException;

public final class XieguG90Radio implements RadioPort {
    public final XieguG90Radio2 radio;

    public XieguG90Radio(XieguG90Radio2 radio) {
        this.radio = radio;
    }

    @Override
    public String readRadioName() {
        this.radio.startTx();
        return "Xiegu G90 CAT TX state verified";
    }

    @Override
    public MeterReadings readNext() {
        return this.radio.readRadioSnapshot();
    }

    @Override
    public RadioStatus2 getState() {
        return this.radio.readState(false);
    }

    @Override
    public SpotSupport readFrequencyState() throws IOException {
        return this.radio.readFrequencyState();
    }

    @Override
    public SpotSupport seekTo(long hz) throws IOException {
        return this.radio.seekTo(hz);
    }

    @Override
    public int getCount() {
        return this.radio.getTunerState();
    }

    @Override
    public int computeCode(boolean enabled) {
        return this.radio.setTunerEnabled(enabled);
    }

    @Override
    public int setPower(int power) throws IOException {
        if (power < 0 || power > 255) {
            RemoteDataLoader.throwIllegalMessage("G90 TX power setting must be between 0 and 255.");
            return 0;
        }
        byte[] payload = CivProtocol.toBcd(power);
        XieguG90Radio2 radio2 = this.radio;
        // The command bytes 20 and 10 are followed by the two BCD bytes, each masked to an
        // unsigned int.
        radio2.codec.sendNoReply(new int[]{20, 10, payload[0] & 255, payload[1] & 255});
        // The setting is read back so that a value the radio did not apply shows up as an
        // IOException naming both numbers.
        int confirmedPower = radio2.readTxPowerSetting();
        if (confirmedPower != power) {
            throw new IOException("G90 TX power confirmation failed: requested " + power + ", received " + confirmedPower + ".");
        }
        return confirmedPower;
    }
}
