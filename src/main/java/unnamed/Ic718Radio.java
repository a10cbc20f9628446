/*
 * Drives an IC-718 over CI-V, with PTT keyed through CP210x RTS when the port offers it.
 * detectModel must first see ID 5E in the 19 00 reply; it sets identityVerified, and every control
 * call except verifyRxState checks that flag first. readState reads frequency, then mode, then
 * optionally the meter, and builds the status and snapshot text. applyExplicitState, setFrequency
 * and the PTT calls each read state back or confirm the change.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The IC-718 driver (CI-V address 5E). Like the IC-706MKIIG it has no CI-V PTT command, so
 * transmit goes through CP210x RTS, and control waits for a verified CI-V identity. It covers the
 * HF bands only, at up to 100 W, and reads back its RF power level.
 */
public final class Ic718Radio implements RadioControl2 {
    /**
     * The nine HF bands are returned for any dial frequency and limit maxPowerForBand.
     */
    public static final List supportedBands = Arrays.asList(Band.B160, Band.B80, Band.B40,
            Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10);

    public final CivProtocol civ;
    public final UsbCatPort port;
    public final int civAddress;
    /**
     * Set only by detectModel after the ID matches; never cleared here.
     */
    public boolean identityVerified;

    public Ic718Radio(UsbCatPort port, int civAddress) {
        // Masking keeps the address in 0 to 255, e.g. 0x15E becomes 0x5E.
        this.civAddress = civAddress & 0xFF;
        civ = new CivProtocol(port, this.civAddress, 0);
        this.port = port;
    }

    @Override
    public final RigModel getModel() {
        return RigModel.IC718;
    }

    @Override
    public final LikelihoodProfile getCapabilities() {
        // The model's profile, marked by whether RTS PTT is available.
        return LikelihoodProfile.forType(RigModel.IC718).withReplied(hasRtsPtt());
    }

    @Override
    public final MeterReadings readRadioSnapshot() {
        // No meters are read; every reading is null and the text says so.
        return new MeterReadings(null, null, null,
                null, null, null, "IC718;TX-METERS-UNAVAILABLE;");
    }

    @Override
    public final RadioStatus2 detectModel() throws IOException {
        byte[] response = civ.exchange(1000, 25, 0);
        // The ID sits at index 2, so a reply shorter than 3 bytes is rejected first.
        requireLength(3, "transceiver identity", response);
        int radioId = response[2] & 0xFF;
        if (radioId != 0x5E) {
            SpotClient.raiseIo(String.format(Locale.US,
                    "CI-V transceiver ID %02X is not valid for IC-718; expected 5E.", radioId));
            // Reached only if raiseIo returns; the identity then stays unverified.
            return null;
        }
        identityVerified = true;
        // Identity is marked first because readState checks it.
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
        // The frequency is BCD starting at index 1 and needs at least 6 bytes.
        requireLength(6, "frequency", response);
        long dialHz = CivProtocol.readFrequency(1, response);

        response = civ.exchange(1000, 4);
        requireLength(2, "mode", response);
        int modeCode = response[1] & 0xFF;

        Integer txPower = null;
        if (needs_meter) {
            // Runs only when needs_meter is true; otherwise txPower stays null.
            response = civ.exchange(1000, 21, 2);
            requireLength(4, "S-meter", response);
            int meterValue = CivProtocol.readBcdValue(2, response);
            // A BCD value outside 0 to 255 is refused rather than clamped.
            if (meterValue < 0 || meterValue > 255) {
                SpotClient.raiseIo(CodeUtils.concatWithInt(meterValue, "Invalid IC-718 S-meter value ", "."));
                return null;
            }
            txPower = meterValue;
        }

        // Only mode code 0x01 is USB, the mode FT8 and FT4 run in.
        String modeName = modeCode == 0x01
                ? "USB"
                : String.format(Locale.US, "CI-V %02X", modeCode);
        // Decides whether the verification message is "none" or "mode is not USB".
        boolean modeOk = modeCode == 0x01;
        // %011d pads the dial to 11 digits, so 14074000 Hz gives "IF00014074000".
        String snapshot = String.format(Locale.US,
                "IC718;IF%011d;MODE%s;%s;METERS-UNAVAILABLE;",
                dialHz, modeName, hasRtsPtt() ? "PTT-RTS-READY" : "PTT-UNAVAILABLE");
        return new RadioStatus2(
                snapshot,
                dialHz,
                RigModel.IC718,
                String.format(Locale.US, "CI-V %02X (ID 5E)", civAddress),
                null,
                null,
                new RigStatus(modeName, txPower, hasRtsPtt(), 0),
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
        civ.send(1000, 7, 0);
        civ.send(1000, 15, 16);
        civ.send(1000, 6, 1, 1);
        // RTS is released before the readback so the radio is left receiving.
        if (hasRtsPtt()) port.setRtsPtt(false);
        // The readback skips the meter; only hasNoError decides success.
        RadioStatus2 current = readState(false);
        if (!current.hasNoError()) {
            SpotClient.raiseIo("IC-718 initialization did not verify: ".concat(current.verification.message));
            return null;
        }
        return "IC-718 explicit state: VFO A, simplex, USB; "
                .concat(hasRtsPtt() ? "CP210x RTS hardware PTT released and ready"
                : "supported external PTT required for transmit");
    }

    @Override
    public final String setFrequency(long frequencyHz) throws IOException {
        requireIdentity();
        byte[] code = CivProtocol.frequencyToBcd(frequencyHz);
        // The command is opcode 5 followed by the BCD bytes, so n BCD bytes give n + 1 entries.
        int[] command = new int[code.length + 1];
        command[0] = 5;
        // Bytes are masked so values above 0x7F are not sent as negative ints.
        for (int i = 0; i < code.length; i++) command[i + 1] = code[i] & 0xFF;
        civ.send(1000, command);
        byte[] response = civ.exchange(1000, 3);
        requireLength(6, "frequency confirmation", response);
        long confirmedHz = CivProtocol.readFrequency(1, response);
        // The radio's readback must match the request to the hertz.
        if (confirmedHz != frequencyHz) {
            SpotClient.raiseIo(RadioUtil.appendLong(new StringBuilder("IC-718 frequency confirmation failed: requested ")
                            .append(frequencyHz).append(" Hz, received "),
                    confirmedHz, " Hz."));
            return null;
        }
        return "IC-718 frequency confirmed at " + confirmedHz + " Hz";
    }

    @Override
    public final String startTx() {
        requireIdentity();
        if (!hasRtsPtt()) {
            SpotClient.raiseIo("IC-718 has no documented CI-V PTT command and the selected USB serial transport does not provide CP210x RTS PTT.");
            return null;
        }
        // The port's own message is returned behind the model prefix.
        return "IC-718: ".concat(port.setRtsPtt(true));
    }

    @Override
    public final String verifyRxState() {
        if (!hasRtsPtt()) {
            SpotClient.raiseIo("IC-718 has no documented CI-V PTT command and the selected USB serial transport does not provide CP210x RTS PTT.");
            return null;
        }
        return "IC-718: ".concat(port.setRtsPtt(false));
    }

    @Override
    public final boolean isSupportedModel() {
        // False until detectModel has matched the ID.
        return identityVerified;
    }

    @Override
    public final String transmit(FrameCallback keepKeying) throws IOException {
        // begin() runs before startTx, so it is called even when keying is then refused.
        keepKeying.begin();
        return startTx();
    }

    /** The RF power level (command 14 0A), 0 to 255. */
    @Override
    public final int readRfPower() {
        requireIdentity();
        byte[] response = civ.exchange(1000, 0x14, 0x0A);
        // The level is BCD from index 2, so fewer than 4 bytes is incomplete.
        if (response == null || response.length < 4) {
            SpotClient.raiseIo("Incomplete IC-718 RF power response: " + CivProtocol.toHex(response));
            // -1 marks a failed read if raiseIo returns.
            return -1;
        }
        int level = CivProtocol.readBcdValue(2, response);
        if (level < 0 || level > 255) {
            SpotClient.raiseIo(CodeUtils.concatWithInt(level, "Invalid IC-718 RF power value ", "."));
            return -1;
        }
        return level;
    }

    /** In tenths of a watt: 100 W on every HF band. */
    @Override
    public final int getPowerLimit(PowerSource source) {
        // The source is not consulted; 1000 tenths is 100 W.
        return 1000;
    }

    @Override
    public final int maxPowerForBand(PowerSource source, Band band) {
        // Null or non-HF bands, such as any band outside supportedBands, get 0.
        if (band == null || !supportedBands.contains(band)) {
            return 0;
        }
        return getPowerLimit(source);
    }

    public final boolean hasRtsPtt() {
        // No port means no RTS PTT.
        return port != null && port.cp210x;
    }

    public final void requireIdentity() {
        // A verified identity passes without any radio traffic.
        if (identityVerified) return;
        SpotClient.raiseIo("IC-718 identity must be verified with command 19 00 before control.");
    }

    public static void requireLength(int expected, String operation, byte[] response) throws IOException {
        // A null reply counts as too short, and the message carries its hex dump.
        if (response == null || response.length < expected) {
            throw new IOException(CodeUtils.buildThree("Incomplete IC-718 ", operation, " response: ")
                    .append(CivProtocol.toHex(response)).toString());
        }
    }
}
