/*
 * Drives an IC-706MKIIG over CI-V on a USB serial port, with transmit keyed only through the
 * port's CP210x RTS line. detectModel must succeed first: it checks the transceiver ID and sets
 * identityVerified, which requireIdentity checks before control commands and isSupportedModel
 * reports. readState builds status from the frequency, mode and optional S-meter replies.
 * applyExplicitState and setFrequency send commands and then read state back to confirm them.
 * Short replies raise IOException through requireLength.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class IC706MkIIGRadio implements RadioControl2 {
    /**
     * Every band the radio covers; getBandsForFrequency returns this list whatever the dial
     * frequency, and maxPowerForBand gives 0 for any other band.
     */
    public static final List supportedBands = Arrays.asList(Band.B160, Band.B80, Band.B60, Band.B40,
            Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10,
            Band.B6, Band.B2, Band.B70CM);

    public final CivProtocol civ;
    public final UsbCatPort port;
    public final int civAddress;
    /**
     * Set only by a successful detectModel and never cleared here.
     */
    public boolean identityVerified;

    public IC706MkIIGRadio(UsbCatPort port, int civAddress) {
        // Only the low byte is kept: 0x1A4 becomes 0xA4.
        this.civAddress = civAddress & 0xFF;
        civ = new CivProtocol(port, this.civAddress, 0);
        this.port = port;
    }

    @Override
    public final RigModel getModel() {
        return RigModel.IC706MKIIG;
    }

    @Override
    public final LikelihoodProfile getCapabilities() {
        // The capability profile reflects whether RTS PTT is available.
        return LikelihoodProfile.forType(RigModel.IC706MKIIG).withReplied(hasRtsPtt());
    }

    @Override
    public final MeterReadings readRadioSnapshot() {
        return new MeterReadings(null, null, null,
                null, null, null, "IC706MKIIG;TX-METERS-UNAVAILABLE;");
    }

    @Override
    public final RadioStatus2 detectModel() throws IOException {
        // Bytes 25, 0 are 0x19 0x00, the identity command named in requireIdentity; the
        // transceiver ID is byte 2 of the reply.
        byte[] response = civ.exchange(1000, 25, 0);
        requireLength(3, "transceiver identity", response);
        int radioId = response[2] & 0xFF;
        // the IC-706MKIIG reports transceiver ID 0x58
        if (radioId != 0x58) {
            SpotClient.raiseIo(String.format(Locale.US,
                    "CI-V transceiver ID %02X is not valid for IC-706MKIIG; expected 58.", radioId));
            return null;
        }
        // The flag is set before readState so that readState's own requireIdentity check passes.
        identityVerified = true;
        return readState(true);
    }

    @Override
    public final List getBandsForFrequency(long dialHz) {
        return supportedBands;
    }

    @Override
    public final RadioStatus2 readState(boolean needs_meter) throws IOException {
        requireIdentity();
        byte[] response = civ.exchange(1000, 3);
        // The frequency reply needs at least 6 bytes and is read as BCD from offset 1.
        requireLength(6, "frequency", response);
        long dialHz = CivProtocol.readFrequency(1, response);

        response = civ.exchange(1000, 4);
        requireLength(2, "mode", response);
        int modeCode = response[1] & 0xFF;

        Integer txPower = null;
        if (needs_meter) {
            // The S-meter reply is read as BCD from offset 2, must fall in 0..255, and is stored
            // in txPower.
            response = civ.exchange(1000, 21, 2);
            requireLength(4, "S-meter", response);
            int meterValue = CivProtocol.readBcdValue(2, response);
            if (meterValue < 0 || meterValue > 255) {
                SpotClient.raiseIo(CodeUtils.concatWithInt(meterValue, "Invalid IC-706MKIIG S-meter value ", "."));
                return null;
            }
            txPower = meterValue;
        }

        // Only mode code 0x01 counts as USB; other codes are shown in hex, so 0x03 becomes "CI-V
        // 03".
        String modeName = modeCode == 0x01
                ? "USB"
                : String.format(Locale.US, "CI-V %02X", modeCode);
        boolean modeOk = modeCode == 0x01;
        // %011d zero-pads the dial frequency: 14074000 Hz gives IF00014074000.
        String snapshot = String.format(Locale.US,
                "IC706MKIIG;IF%011d;MODE%s;%s;METERS-UNAVAILABLE;",
                dialHz, modeName, hasRtsPtt() ? "PTT-RTS-READY" : "PTT-UNAVAILABLE");
        boolean pttReady = hasRtsPtt();
        return new RadioStatus2(
                snapshot,
                dialHz,
                RigModel.IC706MKIIG,
                String.format(Locale.US, "CI-V %02X (ID 58)", civAddress),
                null,
                null,
                new RigStatus(modeName, txPower, pttReady, 0),
                new AdifMode(6,
                        modeOk ? "none"
                                : "mode is not USB",
                        hasRtsPtt()
                                ? "DigiRig CP210x RTS hardware PTT ready; TX meters unavailable"
                                : "CI-V PTT unavailable; a supported CP210x RTS PTT path is required"));
    }

    @Override
    public final String applyExplicitState(RadioStatus2 prior_status) throws IOException {
        requireIdentity();
        // The text returned below describes these three commands as selecting VFO A, simplex and
        // USB.
        civ.send(1000, 7, 0);
        civ.send(1000, 15, 16);
        civ.send(1000, 6, 1, 1);
        // RTS is released so that the radio starts in receive.
        if (hasRtsPtt()) port.setRtsPtt(false);
        // Reads the state back without the meter to verify the setup; a failed check reports its
        // verification message.
        RadioStatus2 current = readState(false);
        if (!current.hasNoError()) {
            SpotClient.raiseIo("IC-706MKIIG initialization did not verify: ".concat(current.verification.message));
            return null;
        }
        return "IC-706MKIIG explicit state: VFO A, simplex, USB; "
                .concat(hasRtsPtt() ? "CP210x RTS hardware PTT released and ready"
                : "supported external PTT required for transmit");
    }

    @Override
    public final String setFrequency(long frequencyHz) throws IOException {
        requireIdentity();
        byte[] code = CivProtocol.frequencyToBcd(frequencyHz);
        // The command is byte 5 followed by the BCD frequency bytes.
        int[] command = new int[code.length + 1];
        command[0] = 5;
        for (int i = 0; i < code.length; i++) command[i + 1] = code[i] & 0xFF;
        civ.send(1000, command);
        byte[] response = civ.exchange(1000, 3);
        requireLength(6, "frequency confirmation", response);
        long confirmedHz = CivProtocol.readFrequency(1, response);
        // The read-back must match exactly, so a difference of 1 Hz fails.
        if (confirmedHz != frequencyHz) {
            SpotClient.raiseIo(RadioUtil.appendLong(new StringBuilder("IC-706MKIIG frequency confirmation failed: requested ")
                            .append(frequencyHz).append(" Hz, received "),
                    confirmedHz, " Hz."));
            return null;
        }
        return "IC-706MKIIG frequency confirmed at " + confirmedHz + " Hz";
    }

    @Override
    public final String startTx() {
        requireIdentity();
        if (!hasRtsPtt()) {
            SpotClient.raiseIo("IC-706MKIIG has no documented CI-V PTT command and the selected USB serial transport does not provide CP210x RTS PTT.");
            return null;
        }
        // Raises RTS and appends the port's own message.
        return "IC-706MKIIG: ".concat(port.setRtsPtt(true));
    }

    @Override
    public final String verifyRxState() {
        // Unlike startTx, this release path does not require a verified identity.
        if (!hasRtsPtt()) {
            SpotClient.raiseIo("IC-706MKIIG has no documented CI-V PTT command and the selected USB serial transport does not provide CP210x RTS PTT.");
            return null;
        }
        return "IC-706MKIIG: ".concat(port.setRtsPtt(false));
    }

    /** Only a radio whose CI-V identity answered as an IC-706MKIIG is driven. */
    @Override
    public final boolean isSupportedModel() {
        return identityVerified;
    }

    /** Keys through the RTS line: the keep-keying callback starts before the line goes up. */
    @Override
    public final String transmit(FrameCallback keepKeying) throws IOException {
        keepKeying.begin();
        return startTx();
    }

    /** In tenths of a watt: 100 W on HF and 6 m whatever the supply. */
    @Override
    public final int getPowerLimit(PowerSource source) {
        // The supply source is ignored.
        return 1000;
    }

    /** In tenths of a watt: 100 W on HF and 6 m, 50 W on 2 m, 20 W on 70 cm, 0 off its bands. */
    @Override
    public final int maxPowerForBand(PowerSource source, Band band) {
        if (band == null || !supportedBands.contains(band)) {
            return 0;
        }
        if (band == Band.B2) {
            return 500;
        }
        if (band == Band.B70CM) {
            return 200;
        }
        return getPowerLimit(source);
    }

    public final boolean hasRtsPtt() {
        // RTS PTT needs a port that is flagged as CP210x.
        return port != null && port.cp210x;
    }

    public final void requireIdentity() {
        if (identityVerified) return;
        SpotClient.raiseIo("IC-706MKIIG identity must be verified with command 19 00 before control.");
    }

    public static void requireLength(int expected, String operation, byte[] response) throws IOException {
        // A null reply counts as incomplete; the message includes the reply in hex.
        if (response == null || response.length < expected) {
            throw new IOException(CodeUtils.buildThree("Incomplete IC-706MKIIG ", operation, " response: ")
                    .append(CivProtocol.toHex(response)).toString());
        }
    }
}
