/*
 * Drives one radio model over a USB CAT serial port with semicolon-terminated ASCII commands and
 * checks each state change by reading the reply back. Keying and unkeying write TX; or RX;
 * followed by TQ;, and they require TQ to report 1 or 0. The profile setup writes a fixed RX
 * configuration and then requires Q9 to read 0. State reads send one batched query, parseSnapshot
 * turns the reply into a RadioSnapshot, and describeDiscrepancy converts that into a status
 * holding the first blocking problem and a comma list of warnings. Power limits report 0, and band
 * plans come from three fixed band lists.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QdxRadioProfile extends RadioCommandBase {
    /**
     * rateGroupA holds B80 through B20 and rateGroupB holds B20 through B10. B20 is in both, which
     * is why frequencyPlan gives B20 allRates.
     */
    public static final List<Band> allRates = Arrays.asList(Band.B80, Band.B60, Band.B40, Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10);
    public static final List<Band> rateGroupB = Arrays.asList(Band.B20, Band.B17, Band.B15, Band.B12, Band.B10);
    public static final List<Band> rateGroupA = Arrays.asList(Band.B80, Band.B60, Band.B40, Band.B30, Band.B20);

    public QdxRadioProfile(UsbCatPort serial) {
        super(serial);
    }

    /**
     * Stale input is drained first so the reply read belongs to this TX;TQ; pair, and the
     * request's prepare runs just before keying. If TQ does not report 1, RX; is written before
     * raiseIo reports the raw reply, so an unconfirmed key-up is followed by an unkey command.
     */
    public final String setTxState(TxRequest doTX) {
        String reply;
        UsbCatPort serial = (UsbCatPort) super.transport;
        serial.checkOwnerThread();
        serial.drainInput();
        doTX.prepare();
        serial.writeAscii("TX;TQ;");
        reply = serial.readReply(500, new TaskRunner2(9, "1"));
        if (UsbCatPort.containsTqEntry(reply, "1")) {
            return "QDX TX state verified";
        }
        serial.writeAscii("RX;");
        SpotClient.raiseIo(CodeUtils.concatThree("QDX TX state was not confirmed (", reply, ")"));
        // Returned only if raiseIo comes back without throwing.
        return null;
    }

    @Override
    public final String startTx() {
        // A bare keying request: no message and nothing that can cancel it.
        setTxState(new TxRequest("", null, 0L, 0, null, ""));
        return "QDX TX state verified";
    }

    @Override
    public final String verifyRxState() {
        UsbCatPort serial = (UsbCatPort) super.transport;
        String reply;
        serial.checkOwnerThread();
        serial.drainInput();
        serial.writeAscii("RX;TQ;");
        reply = serial.readReply(500, new TaskRunner2(9, "0"));
        if (UsbCatPort.containsTqEntry(reply, "0")) {
            return "QDX RX state verified";
        }
        Log3.fail(CodeUtils.concatThree("QDX RX state was not confirmed (", reply, ")"));
        return null;
    }

    /**
     * Writes Q90; and waits 80 ms before querying Q9;. Only a parsed value of exactly 0 is
     * accepted. A missing or non-numeric Q9 field makes parseInt return null, and that or any
     * other value raises an I/O failure quoting the raw reply.
     */
    public final void confirmNormalAudio() {
        UsbCatPort serial = (UsbCatPort) super.transport;
        String q9;
        serial.writeAscii("Q90;");
        RadioCommandBase.sleepMillis(80L);
        q9 = serial.sendAndReadUntil("Q9;", 800, "Q9");
        Integer q9Value = SnapshotParser.parseInt(q9, "Q9");
        if (q9Value != null && q9Value.intValue() == 0) {
            return;
        }
        SpotClient.raiseIo("QDX did not confirm normal demodulated RX audio: ".concat(q9));
    }

    @Override
    public final String setFrequency(long d) throws IOException {
        // Every frequency change is followed by the Q9 check, so a tune that leaves Q9 nonzero
        // raises instead of returning the base result.
        String result = super.setFrequency(d);
        confirmNormalAudio();
        return result.concat("\nQDX RX audio confirmed: IQ off, per-band gain preserved");
    }

    @Override
    public final String applyExplicitState(RadioStatus2 state) {
        UsbCatPort serial = (UsbCatPort) super.transport;
        // Mode "3" selects the legacy register layout for VOX and the thresholds
        boolean current = state == null || !"3".equals(state.getDetailText());
        // A null state counts as the current layout. The two layouts differ only in register
        // numbers: rise 40 goes to Q4 or Q5 and fall 30 to Q5 or Q6. parseSnapshot reads Q4 and Q5
        // back when the mode is 2, and Q5 and Q6 otherwise.
        serial.writeAscii("RX;");
        RadioCommandBase.sleepMillis(40L);
        serial.writeAscii("FR0;FT0;SP0;RT0;");
        RadioCommandBase.sleepMillis(60L);
        serial.writeAscii("MD2;Q10;".concat(current ? "Q30;" : "Q40;"));
        RadioCommandBase.sleepMillis(60L);
        RadioCommandBase.sendTwoDigitLevel(serial, current ? "Q4" : "Q5", 40);
        RadioCommandBase.sleepMillis(40L);
        RadioCommandBase.sendTwoDigitLevel(serial, current ? "Q5" : "Q6", 30);
        RadioCommandBase.sleepMillis(80L);
        // A failing Q9 check raises before the final RX; and drain. On success the drain clears
        // leftover replies so they cannot mix into the next command's answer.
        confirmNormalAudio();
        serial.writeAscii("RX;");
        serial.drainInput();
        return current
                ? "QDX current profile: RX, VFO A, simplex, RIT off, USB, VOX off, Q4=40 rise, Q5=30 fall, IQ off, per-band RX audio gain preserved"
                : "QDX legacy profile: RX, VFO A, simplex, RIT off, USB, VOX off, Q5=40 rise, Q6=30 fall, IQ off, per-band RX audio gain preserved";
    }

    @Override
    public final int setAudioOutputLevel(int gain) throws IOException {
        return super.setLevelAndVerify(gain, "AG", "", "USB receive audio gain");
    }

    @Override
    public final int readAudioOutputLevel() throws IOException {
        return super.readLevel("AG", "USB receive audio gain");
    }

    @Override
    public final RadioStatus2 detectModel() {
        // Queries VN; on its own for the version, builds a status from that snapshot, and merges
        // it into the status of a full readState.
        RadioStatus2 versionStatus = describeDiscrepancy(parseSnapshot(((UsbCatPort) super.transport).sendAndReadUntil("VN;", 800, "VN")));
        return readState(true).merge(versionStatus);
    }

    @Override
    public final RadioStatus2 readState(boolean ignored) {
        // One batched query covers the IF frame plus TQ, FW, Q1, Q3 to Q6, Q9 and AG, so every
        // field comes from the same reply. The boolean argument is not consulted.
        return describeDiscrepancy(parseSnapshot(((UsbCatPort) super.transport).sendAndReadUntil("IF;TQ;FW;Q1;Q3;Q4;Q5;Q6;Q9;AG;", 800, "IF", "TQ", "FW", "Q1", "Q3", "Q4", "Q5", "Q6", "Q9", "AG")));
    }

    @Override
    public final MeterReadings readRadioSnapshot() {
        // Only the transmit flag is parsed. The other meter values are null, and the raw TQ reply
        // is kept as the last field.
        String transmit = ((UsbCatPort) super.transport).sendAndReadUntil("TQ;", 500, "TQ");
        return new MeterReadings(null, null, null, SnapshotParser.parseBoolean(transmit, "TQ"), null, null, transmit);
    }

    /**
     * Reports one problem in priority order: TX on, split on, VFO not 0, mode not 2 or 3, nonzero
     * sideband, VOX on, filter width below 3000, IQ not reported, IQ nonzero. The result is none
     * when every test passes. For example, split and VOX both on reports only the split. Null TX,
     * split or filter width and an empty VFO or mode pass these tests and show up only as
     * warnings.
     */
    public static RadioStatus2 describeDiscrepancy(RadioSnapshot radioSnapshot) {
        String raw = (String) radioSnapshot.raw;
        Integer filterWidth = (Integer) radioSnapshot.filterWidth;
        Boolean vox = (Boolean) radioSnapshot.vox;
        Integer sideband = (Integer) radioSnapshot.sideband;
        Boolean split = (Boolean) radioSnapshot.split;
        String vfo = (String) radioSnapshot.vfo;
        String mode = (String) radioSnapshot.mode;
        Integer iq = SnapshotParser.parseInt(raw, "Q9");
        Boolean transmitting = (Boolean) radioSnapshot.transmitting;
        String problem = Boolean.TRUE.equals(transmitting) ? "radio unexpectedly in TX"
                : (Boolean.TRUE.equals(split) ? "split is enabled"
                : (!vfo.isEmpty() && !"0".equals(vfo) ? "VFO A is not selected"
                : (!mode.isEmpty() && !"2".equals(mode) && !"3".equals(mode) ? CodeUtils.concatThree("radio mode is ", mode, ", expected 2 or 3")
                : ((sideband == null || sideband == 0) ? (Boolean.TRUE.equals(vox) ? "VOX is enabled"
                : ((filterWidth == null || filterWidth >= 3000) ? (iq == null ? "QDX IQ mode is not reported"
                : (iq != 0 ? "QDX IQ mode is enabled" : "none"))
                : "radio is not in digital-width mode"))
                : "USB sideband is not selected"))));
        // Warnings are gathered independently of the problem, so one snapshot can carry both a
        // problem and several warnings.
        ArrayList<String> warnings = new ArrayList<>();
        if (transmitting == null) {
            warnings.add("RX state not reported");
        }
        if (split == null) {
            warnings.add("split not reported");
        }
        Boolean rit = (Boolean) radioSnapshot.rit;
        if (rit == null) {
            warnings.add("RIT not reported");
        } else if (rit) {
            warnings.add("RIT remains on");
        }
        Boolean xit = (Boolean) radioSnapshot.xit;
        if (xit == null) {
            warnings.add("XIT not reported");
        } else if (xit) {
            warnings.add("XIT remains on");
        }
        if (vfo.isEmpty()) {
            warnings.add("VFO not reported");
        }
        if (mode.isEmpty()) {
            warnings.add("mode not reported");
        }
        if (filterWidth == null) {
            warnings.add("filter not reported");
        }
        if (sideband == null) {
            warnings.add("sideband not reported");
        }
        if (vox == null) {
            warnings.add("VOX not reported");
        }
        Integer riseThreshold = (Integer) radioSnapshot.riseThreshold;
        // The thresholds pass only at exactly 40 and 30, the values applyExplicitState writes.
        if (riseThreshold == null || riseThreshold.intValue() != 40) {
            warnings.add("rise threshold unverified");
        }
        Integer fallThreshold = (Integer) radioSnapshot.fallThreshold;
        if (fallThreshold == null || fallThreshold.intValue() != 30) {
            warnings.add("fall threshold unverified");
        }
        // AG must parse within 0 to 99 inclusive. For example, 100 or -1 is flagged as invalid.
        Integer audioGain = SnapshotParser.parseInt(raw, "AG");
        if (audioGain == null) {
            warnings.add("per-band RX audio gain not reported");
        } else if (audioGain.intValue() < 0 || audioGain.intValue() > 99) {
            warnings.add("per-band RX audio gain is invalid");
        }
        // Warnings are joined with a comma and space, or the text becomes none when the list is
        // empty.
        return RadioCommandBase.buildStatus(radioSnapshot, problem, !warnings.isEmpty() ? String.join(", ", warnings) : "none");
    }

    /**
     * Fields shared with the IF frame come from parseFields, and the others are parsed by register
     * name from the same reply. Mode 2 reads VOX from Q3 and thresholds from Q4 and Q5. Any other
     * mode, including a missing one, reads VOX from Q4 and thresholds from Q5 and Q6.
     */
    public static RadioSnapshot parseSnapshot(String transmit) {
        SnapshotFields command = SnapshotParser.parseFields(transmit);
        String mode = (String) command.mode;
        // The current and legacy profiles keep VOX and the thresholds in different registers
        boolean digitalMode = "2".equals(mode);
        Long frequency = (Long) command.frequency;
        String version = SnapshotParser.parseString(transmit, "VN");
        Boolean ritOn = (Boolean) command.ritOn;
        Integer ritOffset = (Integer) command.ritOffset;
        Boolean xitOn = (Boolean) command.xitOn;
        Boolean transmitting = (Boolean) command.transmitting;
        Boolean split = (Boolean) command.split;
        String vfo = (String) command.vfo;
        Integer filterWidth = SnapshotParser.parseInt(transmit, "FW");
        Integer sideband = SnapshotParser.parseInt(transmit, "Q1");
        Boolean vox = SnapshotParser.parseBoolean(transmit, digitalMode ? "Q3" : "Q4");
        Integer riseThreshold = SnapshotParser.parseInt(transmit, !digitalMode ? "Q5" : "Q4");
        Integer fallThreshold = SnapshotParser.parseInt(transmit, !digitalMode ? "Q6" : "Q5");
        return new RadioSnapshot(transmit, frequency, RigModel.QDX, version, ritOn, ritOffset, xitOn, transmitting, split,
                mode, vfo, filterWidth, sideband, vox, riseThreshold, fallThreshold, null, null, null, null, null, null, "");
    }

    public final int getModeCode() {
        return 6;
    }

    @Override
    public final RigModel getModel() {
        return RigModel.QDX;
    }

    @Override
    public final LikelihoodProfile getCapabilities() {
        return LikelihoodProfile.forType(RigModel.QDX);
    }

    /** This driver is written for the QDX alone, so a QDX it talks to is always qualified. */
    @Override
    public final boolean isSupportedModel() {
        return true;
    }

    /** QDX output power is not set over CAT, so no model limit applies (0, as for other such radios). */
    @Override
    public final int getPowerLimit(PowerSource source) {
        return 0;
    }

    @Override
    public final int maxPowerForBand(PowerSource source, Band band) {
        // Returns 0 for every band, matching getPowerLimit.
        return 0;
    }

    /** Keys through setTxState with a bare request; keepKeying is told before the key-up command. */
    @Override
    public final String transmit(FrameCallback keepKeying) {
        keepKeying.begin();
        return setTxState(new TxRequest("", null, 0L, 0, null, ""));
    }

    @Override
    public final List frequencyPlan(long d) {
        Band filter = Band.fromFrequency(d);
        return filter != null && filter != Band.B20 && rateGroupA.contains(filter) ? rateGroupA
                : (filter != null && filter != Band.B20 && rateGroupB.contains(filter) ? rateGroupB : allRates);
    }
}
