/*
 * Drives a CI-V radio over a USB CAT port: each operation sends command bytes through the shared
 * CivProtocol link with a 900 timeout and, for most settings, reads the value back to confirm it.
 * detectModel must run first to find which configured address answers with a recognized identity;
 * it then replaces activeAddress, reportedIdentity, model and link, which every later call uses.
 * readState gathers frequency, mode, DATA mode, split, RIT, XIT, TX, VOX and DATA MOD source into
 * a status string and a readiness reason, and applyExplicitState writes those settings and checks
 * them with readState. Subclasses supply the identity-to-model map, power conversion, audio
 * command bytes, and optional hooks that run before sessions, commands and transmit. Failures
 * surface as IOException, some thrown unchecked through rethrowUnchecked from methods that do not
 * declare them.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class CivRadio implements RadioControl2 {
    /**
     * Eleven bands shared by all instances; getSupportedBands returns this list, and
     * maxPowerForBand and buildSweepPlan check membership against it.
     */
    public static final List SUPPORTED_BANDS = Arrays.asList(Band.B160, Band.B80, Band.B60, Band.B40, Band.B30, Band.B20, Band.B17, Band.B15, Band.B12, Band.B10, Band.B6);
    public final String name;
    public final UsbCatPort transport;
    /**
     * Candidate addresses that detectModel tries in array order; the constructor keeps its own
     * copy.
     */
    public final int[] civAddresses;
    /**
     * Command bytes whose reply carries the DATA MOD source in the byte right after the echoed
     * command; applyExplicitState appends getDataModSource to the same bytes to set it.
     */
    public final int[] dataModCommand;
    /**
     * Updated by readState on each frequency read and by setFrequency only after the radio
     * confirms the requested value.
     */
    public volatile long lastFrequency;
    /**
     * Starts as the first configured address and is replaced by detectModel with the address that
     * answered.
     */
    public int activeAddress;
    /**
     * Stays -1 until detectModel reads an identity; requireModel treats any negative value as
     * unknown.
     */
    public volatile int reportedIdentity = -1;
    /**
     * Starts as the caller's model and is replaced by the detected candidate; most capability
     * methods branch on it.
     */
    public volatile RigModel model;
    /**
     * Bound to activeAddress; detectModel swaps in the protocol object that produced the valid
     * identity.
     */
    public CivProtocol link;

    /**
     * Wraps a single address in a one-element array and delegates to the main constructor.
     */
    public CivRadio(UsbCatPort transport, RigModel model, String name, int civAddress, int... dataModCommand) {
        this(transport, model, name, new int[]{civAddress}, dataModCommand);
    }

    public CivRadio(UsbCatPort transport, RigModel model, String name,
            int[] civAddresses, int... dataModCommand) {
        // An empty array is rejected here; otherwise indexing element 0 below could not succeed.
        if (civAddresses.length == 0)
            ArgumentChecks.illegal("At least one CI-V address is required.");
        this.model = model;
        this.name = name;
        this.transport = transport;
        // Arrays.copyOf gives the instance its own arrays, so later changes to the caller's arrays
        // do not reach it.
        this.civAddresses = Arrays.copyOf(civAddresses, civAddresses.length);
        this.dataModCommand = Arrays.copyOf(dataModCommand, dataModCommand.length);
        // Masking keeps the address to one byte, for example 0x1A4 becomes 0xA4.
        this.activeAddress = this.civAddresses[0] & 0xFF;
        this.link = new CivProtocol(transport, activeAddress, 0);
    }

    @Override
    public final String verifyRxState() {
        // confirmReceive returns the attempt that succeeded, so a value of 2 adds the retry note
        // to the message.
        int attempts = confirmReceive();
        return model.label + " RX state verified" + (attempts > 1 ? " after fixed release retry" : "");
    }

    @Override
    public final String transmit(FrameCallback keepKeying) throws IOException {
        // The subclass hook and keepKeying.begin() both run before PTT on is sent, then the flag
        // 0x1C 0x00 is read back and must be 1.
        onTransmitStart();
        keepKeying.begin();
        sendAndConfirmFlag(new int[]{0x1C, 0x00}, true, "transmit", keepKeying);
        return model.label + " TX state verified";
    }

    @Override
    public final RadioStatus2 detectModel() throws IOException {
        IOException lastFailure = null;
        // Each address gets a fresh protocol object so a failed probe leaves the shared link and
        // state untouched.
        for (int civAddress : civAddresses) {
            int address = civAddress & 0xFF;
            CivProtocol protocol = new CivProtocol(transport, address, 0);
            RigModel candidate;
            int id;
            try {
                // Command 0x19 0x00 asks for the transceiver ID, which sits at reply index 2 after
                // the echoed command bytes.
                byte[] frame = protocol.exchange(900, 0x19, 0x00);
                checkReplyLength(3, "transceiver ID", frame);
                id = frame[2] & 0xFF;
                candidate = modelForId(id);
                // An ID the subclass cannot map is treated as a failure, so the loop moves on to
                // the next address.
                if (candidate == RigModel.UNKNOWN)
                    throw new IOException(String.format(Locale.US,
                            "CI-V transceiver ID %02X is not valid for %s.", id, model.label));
            } catch (IOException failure) {
                // Only the most recent failure is kept; it becomes the cause of the final
                // exception if no address works.
                lastFailure = failure;
                continue;
            }
            // Shared state is switched only after a valid ID, and before readState so that call
            // talks to the address just verified.
            activeAddress = address;
            reportedIdentity = id;
            model = candidate;
            link = protocol;
            try {
                // The first address with a valid ID ends the loop; if its status read fails, the
                // remaining addresses are not tried.
                return readState(true);
            } catch (Exception failure) {
                // readState reports I/O failures without declaring them
                if (!(failure instanceof IOException))
                    throw failure;
                // IOExceptions are wrapped with the verified identity and address in the message;
                // other exceptions were rethrown unchanged above.
                SpotClient.raiseIoCause(String.format(Locale.US,
                        "%s identity %02Xh was verified at CI-V address %02Xh, but the operating-status check failed: %s",
                        model.label, id, activeAddress, failure.getMessage()), failure);
                return null;
            }
        }
        // Every address failed; the message lists all of them, for example "94h or A4h".
        StringBuilder names = new StringBuilder();
        for (int civAddress : civAddresses) {
            if (names.length() > 0)
                names.append(" or ");
            names.append(String.format(Locale.US, "%02Xh", civAddress & 0xFF));
        }
        throw new IOException(model.label + " did not respond with a recognized CI-V identity at "
                + names + "." + (lastFailure == null ? "" : " Last error: " + lastFailure.getMessage()), lastFailure);
    }

    @Override
    public final RigModel getModel() {
        return model;
    }

    @Override
    public final LikelihoodProfile getCapabilities() {
        return LikelihoodProfile.forType(model);
    }

    @Override
    public final boolean isSupportedModel() {
        // Seven models count as supported; readRfPower uses this to choose between the CI-V read
        // and the interface default.
        return model == RigModel.IC705
                || model == RigModel.IC7300
                || model == RigModel.IC7300MK2
                || model == RigModel.IC7100
                || model == RigModel.IC7610
                || model == RigModel.IC9700
                || model == RigModel.IC905;
    }

    public abstract RigModel modelForId(int id);

    @Override
    public final int getPowerLimit(PowerSource source) {
        return powerLimit(model, source);
    }

    /**
     * Only the IC705 depends on the source (50 battery, 100 external, 0 otherwise); both IC7300
     * variants give 1000 and every other model 0.
     */
    public static int powerLimit(RigModel model, PowerSource source) {
        if (model == RigModel.IC705) {
            if (source == PowerSource.BATTERY)
                return 50;
            if (source == PowerSource.EXTERNAL)
                return 100;
            return 0;
        }
        return model == RigModel.IC7300 || model == RigModel.IC7300MK2 ? 1000 : 0;
    }

    @Override
    public final PowerSource readPowerSource() {
        // Non-IC705 models report UNKNOWN without sending any command.
        if (model != RigModel.IC705)
            return PowerSource.UNKNOWN;
        // Reply byte 2 of 0x1A 0x0B: 0 maps to EXTERNAL, 1 to BATTERY, anything else raises an
        // error.
        byte[] response = link.exchange(900, 0x1A, 0x0B);
        checkReplyLength(3, "power source", response);
        int value = response[2] & 0xFF;
        if (value == 0)
            return PowerSource.EXTERNAL;
        if (value == 1)
            return PowerSource.BATTERY;
        SpotClient.raiseIo("IC-705 returned an unknown power source: " + value);
        return null;
    }

    @Override
    public final int readRfPower() {
        // Unsupported models fall back to the default implementation in RadioControl2.
        if (!isSupportedModel())
            return RadioControl2.super.readRfPower();
        return readLevel(new int[] {0x14, 0x0A}, "RF power");
    }

    @Override
    public final int setAudioInputLevel(int level) throws IOException {
        return setLevel(audioInputCommand(), level, "USB transmit audio input");
    }

    @Override
    public final int readAudioInputLevel() {
        return readLevel(audioInputCommand(), "USB transmit audio input");
    }

    @Override
    public final int setAudioOutputLevel(int level) throws IOException {
        // Out-of-range levels are rejected before anything is sent.
        if (level < 0 || level > 255) {
            ArgumentChecks.illegal("USB receive audio output level must be between 0 and 255.");
            return 0;
        }
        int[] upperFirst = audioOutputCommand();
        // The level is encoded as two BCD bytes appended after the subclass command bytes, then
        // read back and compared.
        byte[] bcd = CivProtocol.toBcd(level);
        int[] command = Arrays.copyOf(upperFirst, upperFirst.length + 2);
        for (int index = 0; index < 2; index++)
            command[upperFirst.length + index] = bcd[index] & 0xFF;
        link.send(900, command);
        int confirmed = readAudioOutputLevel();
        if (confirmed != level)
            throw new IOException(model.label + " USB receive audio output confirmation failed: requested "
                    + level + ", received " + confirmed + ".");
        return confirmed;
    }

    @Override
    public final int readAudioOutputLevel() throws IOException {
        int[] upperFirst = audioOutputCommand();
        byte[] response = link.exchange(900, upperFirst);
        // The reply must hold the echoed command plus two BCD bytes, decoded starting right after
        // the echo.
        checkReplyLength(upperFirst.length + 2, "USB receive audio output level", response);
        int value = CivProtocol.readBcdValue(upperFirst.length, response);
        if (value < 0 || value > 255)
            throw new IOException(model.label + " returned an invalid USB receive audio output level: " + value);
        return value;
    }

    @Override
    public final MeterReadings readRadioSnapshot() throws IOException {
        // TX flag, Po and SWR are required; a failed ALC read is swallowed and reported as "ALC—"
        // in the status.
        boolean transmitting = readBoolStatus(0x1C, 0x00);
        Outcome powerReading = readMeter(0x11, "Po");
        int rawPower = powerReading.code;
        Outcome swrReading = readMeter(0x12, "SWR");
        int rawSwr = swrReading.code;
        Outcome alcReading = null;
        try {
            alcReading = readMeter(0x13, "ALC");
        } catch (IOException unavailable) {
        }
        // ALC is scaled linearly to percent, for example a code of 51 gives 20.0.
        Double alcPercent = alcReading == null ? null : alcReading.code * 100.0 / 255.0;
        Double watts = rawPowerToWatts(rawPower);
        // Po is clamped to 0..255 first; 143 maps to 50, 178 to 50+35*50/70 = 75, and anything
        // above 213 to 100.
        int power = Math.max(0, Math.min(255, rawPower));
        // Piecewise mapping of the Po meter scale to percent
        Double percent = power <= 143
                ? power * 50.0 / 143.0
                : power <= 213 ? 50.0 + (power - 143) * 50.0 / 70.0 : 100.0;
        // The SWR code is clamped the same way; for example 0 gives 1.0, 64 gives 1.5+16*0.5/32 =
        // 1.75, 100 gives 2.5 and 160 gives 4.0.
        int rawValue = Math.max(0, Math.min(255, rawSwr));
        // Piecewise mapping of the SWR meter scale to a ratio
        Double swr;
        if (rawValue <= 48)
            swr = 1.0 + rawValue * 0.5 / 48.0;
        else if (rawValue <= 80)
            swr = 1.5 + (rawValue - 48) * 0.5 / 32.0;
        else if (rawValue <= 120)
            swr = 2.0 + (rawValue - 80) / 40.0;
        else
            swr = 3.0 + (rawValue - 120) / 40.0;
        Boolean transmittingState = transmitting;
        // Raw codes are kept beside the hex of each meter reply so the status shows what the radio
        // actually sent.
        String status = getName() + ";"
                + "TQ" + (transmitting ? "1" : "0") + ";"
                + "PO" + rawPower + "[" + powerReading.text + "];"
                + "SWR" + rawSwr + "[" + swrReading.text + "]"
                + (alcReading == null ? ";ALC—;" : ";ALC" + alcReading.code + "[" + alcReading.text + "];");
        return new MeterReadings(watts, percent, swr, transmittingState, null, alcPercent, status);
    }

    @Override
    public final RadioStatus2 readState(boolean includeSide) {
        // The session hook runs before the first query, so subclass setup happens ahead of every
        // status read.
        onSessionStart();
        byte[] frequencyFrame = link.exchange(900, 0x03);
        checkReplyLength(6, "frequency", frequencyFrame);
        // Frequency is decoded from reply index 1 onward, after the echoed 0x03, and needs at
        // least six bytes.
        long frequency = CivProtocol.readFrequency(1, frequencyFrame);
        lastFrequency = frequency;
        byte[] modeFrame = link.exchange(900, 0x04);
        checkReplyLength(2, "mode", modeFrame);
        int mode = modeFrame[1] & 0xFF;
        byte[] filterFrame = link.exchange(900, 0x1A, 0x06);
        checkReplyLength(3, "data mode", filterFrame);
        int filter = filterFrame[2] & 0xFF;
        int split = readBoolStatus(0x0F) ? 1 : 0;
        int rit = readBoolStatus(0x21, 0x01) ? 1 : 0;
        // The XIT query is sent only when supportsSecondaryXit is true; otherwise the
        // short-circuit reports it as off.
        int xit = supportsSecondaryXit() && readBoolStatus(0x21, 0x02) ? 1 : 0;
        int tx = readBoolStatus(0x1C, 0x00) ? 1 : 0;
        int vox = readBoolStatus(0x16, 0x46) ? 1 : 0;
        int[] dataModCommand = getDataModCommand();
        byte[] dataMod = link.exchange(900, dataModCommand);
        checkReplyLength(dataModCommand.length + 1, "DATA MOD source", dataMod);
        // The source byte follows the echoed DATA MOD command, so its index equals the command
        // length.
        int modSource = dataMod[dataModCommand.length] & 0xFF;
        // Mode 1 is shown as USB, or USB-D when the DATA flag is 1; any other mode appears as its
        // hex code, for example "CI-V 05".
        String modeName = mode == 1
                ? filter == 1 ? "USB-D" : "USB"
                : String.format(Locale.US, "CI-V %02X", mode);
        // The first failing check in this order becomes the reason; "none" means every check
        // passed.
        String reason = tx != 0 ? "radio unexpectedly in TX"
                : split != 0 ? "split is enabled"
                : rit != 0 ? "RIT is enabled"
                : xit != 0 ? "XIT is enabled"
                : vox != 0 ? "VOX is enabled"
                : mode != 1 ? "radio is not in USB mode"
                : filter != 1 ? "radio DATA mode is not enabled"
                : modSource != getDataModSource() ? model.label + " DATA MOD source is not USB"
                : "none";
        String extra = getExtraStatus();
        // A non-empty subclass status replaces whatever reason the checks chose.
        if (extra.length() > 0)
            reason = extra;
        // The frequency is zero-padded to eleven digits, for example 14074000 becomes
        // IF00014074000.
        String status = String.format(Locale.US,
                "%s;IF%011d;MODE%s;DATA%d;SPLIT%d;RIT%d;XIT%d;VOX%d;TQ%d;DATAMOD%d;",
                getName(), frequency, modeName, filter, split, rit, xit, vox, tx, modSource);
        Long displayedFrequency = frequency;
        RigModel currentModel = model;
        String address;
        // The ID is shown beside the address only when detectModel recorded one that differs from
        // the active address.
        if (reportedIdentity >= 0) {
            int identity = reportedIdentity;
            int civAddress = activeAddress;
            if (identity != civAddress)
                address = String.format(Locale.US, "CI-V %02X (ID %02X)", civAddress, reportedIdentity);
            else
                address = String.format(Locale.US, "CI-V %02X", activeAddress);
        } else {
            address = String.format(Locale.US, "CI-V %02X", activeAddress);
        }
        Boolean transmitting = tx != 0;
        // The summary carries RIT, XIT, split and VOX as booleans, the mode as 0 for USB or the
        // raw mode code, and the source as 0 when it matches getDataModSource or the raw value
        // otherwise.
        Boolean symbolRateParsed = rit != 0;
        Boolean packetMode = xit != 0;
        Boolean splitMessage = split != 0;
        Integer betaFactor = mode == 1 ? 0 : mode;
        Boolean std = vox != 0;
        Integer rxParams = modSource == getDataModSource() ? 0 : modSource;
        RadioStatusSummary flags = new RadioStatusSummary(null, symbolRateParsed, packetMode, splitMessage, modeName, "0", null,
                betaFactor, std, null, null, rxParams, null, null, null, null, null);
        AdifMode readiness = new AdifMode(6, reason, "none");

        return new RadioStatus2(status, displayedFrequency, currentModel, address, transmitting, null, flags, readiness);
    }

    public abstract double rawPowerToWatts(int rawPower);

    public final Outcome readMeter(int meter, String name) throws IOException {
        // Command 0x15 plus the meter number returns two BCD bytes from index 2, which must decode
        // to 0..255.
        byte[] response = link.exchange(900, 0x15, meter);
        checkReplyLength(4, name + " meter", response);
        int value = CivProtocol.readBcdValue(2, response);
        if (value < 0 || value > 255)
            throw new IOException(model.label + " returned an invalid "
                    + name + " meter value " + value + ": " + CivProtocol.toHex(response));
        return new Outcome(value, CivProtocol.toHex(response), (short) 0);
    }

    public final SpotSupport readRxFrequency() throws IOException {
        // PTT is released and confirmed first, so the frequency is taken from a radio known to be
        // receiving.
        sendAndConfirmFlag(new int[]{0x1C, 0x00}, false, "receive", new SpotClient(28));
        RadioStatus2 state = readState(false);
        // A frequency is returned only when the state shows receive and a positive frequency; both
        // fields of the result get the same value.
        if (Boolean.FALSE.equals(state.transmitting)) {
            Long frequency = state.frequency;
            if (frequency != null && frequency > 0)
                return new SpotSupport(state.frequency, state.frequency);
            SpotClient.raiseIo(model.label + " receive state was verified but frequency readback is unavailable.");
            return null;
        }
        SpotClient.raiseIo(model.label + " receive state was not verified.");
        return null;
    }

    public final int confirmReceive() {
        Throwable failure = null;
        // At most two release attempts; the first exception is the primary failure and the second
        // is added to it as suppressed.
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                sendAndConfirmFlag(new int[]{0x1C, 0x00}, false, "receive", new SpotClient(28));
                // Returns 1 or 2, the attempt number, which verifyRxState uses to word its
                // message.
                return attempt;
            } catch (IOException exception) {
                if (failure == null)
                    failure = exception;
                else
                    failure.addSuppressed(exception);
            }
        }
        // Both attempts failed; the combined failure becomes the cause of the raised error.
        SpotClient.raiseIoCause(model.label + " did not confirm RX after 2 fixed CI-V PTT release attempts.", failure);
        return 0;
    }

    @Override
    public final String setFrequency(long frequencyHz) {
        // Both hooks run before the set command, giving subclasses a chance to act before the
        // frequency change.
        onSessionStart();
        onCommandStart();
        byte[] bcd = CivProtocol.frequencyToBcd(frequencyHz);
        // The frame is command 0x05 followed by the BCD frequency bytes.
        int[] frame = new int[bcd.length + 1];
        frame[0] = 0x05;
        for (int index = 0; index < bcd.length; index++)
            frame[index + 1] = bcd[index] & 0xFF;
        link.send(900, frame);
        byte[] response = link.exchange(900, 0x03);
        checkReplyLength(6, "frequency confirmation", response);
        long confirmedFrequency = CivProtocol.readFrequency(1, response);
        // The readback must equal the request exactly; on mismatch lastFrequency keeps its old
        // value.
        if (confirmedFrequency != frequencyHz) {
            SpotClient.raiseIo(model.label + " frequency confirmation failed: requested "
                    + frequencyHz + " Hz, received " + confirmedFrequency + " Hz.");
            return null;
        }
        lastFrequency = confirmedFrequency;
        return model.label + " frequency confirmed at " + confirmedFrequency + " Hz";
    }

    @Override
    public final String startTx() throws IOException {
        return transmit(new SpotClient(28));
    }

    @Override
    public final String applyExplicitState(RadioStatus2 state) throws IOException {
        // Receive is confirmed first, so no setting below changes while the radio is still
        // transmitting.
        confirmReceive();
        beginSession();
        link.send(900, 0x07, 0x00);
        // Split, RIT, optional XIT and VOX are each switched off and read back before the mode is
        // set.
        sendAndConfirmFlag(new int[]{0x0F}, false, "simplex", new SpotClient(28));
        sendAndConfirmFlag(new int[]{0x21, 0x01}, false, "RIT off", new SpotClient(28));
        if (supportsSecondaryXit())
            sendAndConfirmFlag(new int[]{0x21, 0x02}, false, "XIT off", new SpotClient(28));
        sendAndConfirmFlag(new int[]{0x16, 0x46}, false, "VOX off", new SpotClient(28));
        link.send(900, 0x06, 0x01, 0x01);
        // The mode and DATA-mode commands are sent without their own readback; the readState call
        // below checks them.
        link.send(900, 0x1A, 0x06, 0x01, 0x01);
        int[] dataModCommand = getDataModCommand();
        // Arrays.copyOf adds one slot after the DATA MOD command bytes, which is filled with the
        // expected source value.
        int[] command = Arrays.copyOf(dataModCommand, dataModCommand.length + 1);
        command[command.length - 1] = getDataModSource();
        link.send(900, command);
        // One status read verifies every setting at once; any non-"none" reason fails
        // initialization with that reason.
        RadioStatus2 verification = readState(false);
        if (!verification.hasNoError()) {
            Failures.fail(model.label, " initialization did not verify: ", verification.verification.reason);
            return null;
        }
        String vox = supportsSecondaryXit() ? "RIT/XIT/VOX" : "RIT/VOX";
        String setupNote = getExtraSetupNote();
        return model.label + " explicit state: RX, VFO A, simplex, " + vox
                + " off, USB-D FIL1, DATA MOD USB"
                + (setupNote.isEmpty() ? "" : "; " + setupNote);
    }

    /**
     * Delegates to onSessionStart so applyExplicitState shares the same session hook as readState
     * and setFrequency.
     */
    public void beginSession() {
        onSessionStart();
    }

    /**
     * Empty default hooks that subclasses can override.
     */
    public void onSessionStart() {
    }

    public void onCommandStart() {
    }

    public void onTransmitStart() {
    }

    public String getExtraSetupNote() {
        return "";
    }

    public String getExtraStatus() {
        return "";
    }

    public boolean supportsSecondaryXit() {
        // XIT support is decided by type: only instances of CivRadioWithoutXit skip the XIT query
        // and command.
        return !(this instanceof CivRadioWithoutXit);
    }

    public int getDataModSource() {
        // Expected DATA MOD source value, both written by applyExplicitState and checked by
        // readState.
        return 0x01;
    }

    public String getName() {
        return name;
    }

    public final boolean readBoolStatus(int... command) {
        // The reply echoes the command, then one status byte; any nonzero byte counts as enabled.
        byte[] response = link.exchange(900, command);
        checkReplyLength(command.length + 1, "boolean status", response);
        return (response[command.length] & 0xFF) != 0;
    }

    /**
     * Unlike checkReplyLength, this needs an exact length of request plus one byte, so longer
     * replies fail too.
     */
    public final int readReceiverControl(int... request) {
        byte[] response = link.exchange(900, request);
        if (response.length == request.length + 1)
            return response[request.length] & 0xFF;
        SpotClient.raiseIo(model.label + " invalid receiver-control reply.");
        return 0;
    }

    public final int readLevel(int[] command, String name) {
        // Needs the echoed command plus two BCD bytes; a value outside 0..255 is raised unchecked,
        // since this method declares no exceptions.
        byte[] response = link.exchange(900, command);
        checkReplyLength(command.length + 2, name, response);
        int value = CivProtocol.readBcdValue(command.length, response);
        if (value < 0 || value > 255)
            throw rethrowUnchecked(new IOException(model.label + " returned an invalid "
                    + name + " level: " + value));
        return value;
    }

    public final int setLevel(int[] lowerFirst, int percent, String name) throws IOException {
        // Out-of-range values are rejected before sending; the value is then written as two BCD
        // bytes and read back through readLevel.
        if (percent < 0 || percent > 255) {
            ArgumentChecks.illegal(name + " level must be between 0 and 255.");
            return 0;
        }
        byte[] bcd = CivProtocol.toBcd(percent);
        int[] upperFirst = Arrays.copyOf(lowerFirst, lowerFirst.length + 2);
        for (int index = 0; index < 2; index++)
            upperFirst[lowerFirst.length + index] = bcd[index] & 0xFF;
        link.send(900, upperFirst);
        int confirmedLevel = readLevel(lowerFirst, name);
        if (confirmedLevel != percent)
            throw new IOException(model.label + " " + name + " confirmation failed: requested "
                    + percent + ", received " + confirmedLevel + ".");
        return confirmedLevel;
    }

    public final void setReceiverControl(int... request) {
        // Arrays.copyOf pads the new last slot with 0, so this always writes 0 and then expects 0
        // back.
        int[] command = Arrays.copyOf(request, request.length + 1);
        link.send(900, command);
        if (readReceiverControl(request) != 0)
            SpotClient.raiseIo(model.label + " receiver-control setting did not verify.");
    }

    public final void sendAndConfirmFlag(int[] request, boolean enabled, String operation, FrameCallback otherReplies) throws IOException {
        // The last slot carries 1 for enabled and 0 for disabled.
        int[] command = Arrays.copyOf(request, request.length + 1);
        command[command.length - 1] = enabled ? 1 : 0;
        FrameCallback responseHandler = otherReplies;
        // Frames other than the expected reply go to the callback while the set command is
        // exchanged.
        link.exchangeFrame(CivProtocol.intsToBytes(command), new byte[0], true, 900, responseHandler);
        // The flag is queried again with the bare request, and its value byte must match what was
        // written.
        byte[] reply = link.exchange(900, request);
        checkReplyLength(request.length + 1, operation, reply);
        int value = reply[request.length] & 0xFF;
        boolean actual = value != 0;
        if (actual != enabled)
            throw new IOException(model.label + " did not confirm " + operation + ": expected "
                    + (enabled ? 1 : 0) + ", received " + value + " in ["
                    + CivProtocol.toHex(reply) + "].");
    }

    public final int setTuner(boolean enabled) {
        // Writes 0 or 1 to 0x1C 0x01 and requires the same value back; a readback of 2 fails the
        // check either way.
        link.send(900, 0x1C, 0x01, enabled ? 1 : 0);
        int state = readTunerState();
        if (state != (enabled ? 1 : 0))
            throw rethrowUnchecked(new IOException(model.label + " did not confirm antenna tuner " + (enabled ? "on" : "bypass")
                    + ": received " + state + "."));
        return state;
    }

    public final int readTunerState() {
        // Valid tuner states are 0, 1 and 2; buildSweepPlan treats 2 as already tuning.
        byte[] response = link.exchange(900, 0x1C, 0x01);
        checkReplyLength(3, "antenna tuner status", response);
        int state = response[2] & 0xFF;
        if (state < 0 || state > 2)
            throw rethrowUnchecked(new IOException(model.label + " returned an invalid antenna tuner state "
                    + state + ": " + CivProtocol.toHex(response)));
        return state;
    }

    public final void checkReplyLength(int expected, String context, byte[] reply) {
        // Null or short replies fail; longer replies pass, since callers only read the bytes they
        // need.
        if (reply == null || reply.length < expected)
            throw rethrowUnchecked(new IOException(model.label + " returned an incomplete "
                    + context + " reply: " + CivProtocol.toHex(reply)));
    }

    public abstract int[] audioInputCommand();

    public abstract int[] audioOutputCommand();

    public int[] getDataModCommand() {
        return dataModCommand;
    }

    public final void requireModel(String operation) {
        // Passes only when a recorded identity maps to the same model that is currently set;
        // before detection it always raises.
        RigModel reportedRigModel = reportedIdentity < 0 ? RigModel.UNKNOWN : modelForId(reportedIdentity);
        if (reportedRigModel != RigModel.UNKNOWN && reportedRigModel == model)
            return;
        SpotClient.raiseIo(model.label + " " + operation + " requires authoritative command 19 00 model identity.");
    }

    public List getSupportedBands() {
       return SUPPORTED_BANDS;
    }

    @Override
    public final List getBandsForFrequency(long frequencyHz) {
       return getSupportedBands();
    }

    @Override
    public final int maxPowerForBand(PowerSource source, Band band) {
        // Checks run in order: IC705 on B2 or B70CM first, then the IC705 and IC7300 variants on
        // the shared band list, then a null band, then per-model tables. For example IC7100 on
        // B70CM gives 350, and an IC705 on any other band falls to the final 0.
        if (model == RigModel.IC705 && (band == Band.B2 || band == Band.B70CM)) {
            return powerLimit(model, source);
        }
        else if ((model == RigModel.IC705 || model == RigModel.IC7300 || model == RigModel.IC7300MK2) && band != null && SUPPORTED_BANDS.contains(band)) {
            return powerLimit(model, source);
        }
        else if (band == null) {
            return 0;
        }
        else if (model == RigModel.IC7100) {
            if (band == Band.B2) {
                return 500;
            }
            else if (band == Band.B70CM) {
                return 350;
            }
            else if (SUPPORTED_BANDS.contains(band)) {
                return 1000;
            }
            else {
                return 0;
            }
        }
        else if (model == RigModel.IC7610) {
            if (SUPPORTED_BANDS.contains(band)) {
                return 1000;
            }
            else {
                return 0;
            }
        }
        else if (model == RigModel.IC9700) {
            if (band == Band.B2) {
                return 1000;
            }
            else if (band == Band.B70CM) {
                return 750;
            }
            else if (band == Band.B23CM) {
                return 100;
            }
            else {
                return 0;
            }
        }
        else if (model == RigModel.IC905) {
            int limit = 0;
            if (band == Band.B2 || band == Band.B70CM || band == Band.B23CM) {
                limit = 100;
            }
            else if (band == Band.B13CM || band == Band.X) {
                limit = 20;
            }
            else if (band == Band.B3CM) {
                limit = 5;
            }
            else {
                limit = 0;
            }
            return limit;
        }
        else {
            return 0;
        }
    }

    public final IcomTuneSession buildSweepPlan(int sweepKind, Band band, long frequencyError, String note, int tunerPolicy) {
        SweepProfile noProfile = null;
        // Validation order matters: kind 0 is refused first, then any kind other than 1 or 3, then
        // a missing tuner policy, the band and a negative frequency error, all before the radio is
        // queried.
        if (sweepKind == 0) {
            ArgumentChecks.illegal("Radio service is required.");
            return null;
        }
        if (sweepKind != 1 && sweepKind != 3) {
            RadioControl2.super.rejectSweepMode(sweepKind, band);
            return null;
        }
        if (tunerPolicy == 0) {
            ArgumentChecks.illegal("SWR sweep tuner policy is required.");
            return null;
        }
        if (band == null || !this.getSupportedBands().contains(band)) {
            SpotClient.raiseIoFormatted(this.model.label, " ", EnumCodes.scanModeLabel(sweepKind), " is unavailable outside its supported bands.");
            return null;
        }
        if (frequencyError < 0) {
            ArgumentChecks.illegal("Sweep frequency error cannot be negative.");
            return null;
        }
        // The radio identity must be verified by detectModel before its state is read.
        this.requireModel(EnumCodes.scanModeLabel(sweepKind));
        RadioStatus2 state = this.readState(false);
        Long frequency = state.frequency;
        if (frequency == null || frequency <= 0) {
            SpotClient.raiseIoFormatted(this.model.label, " ", EnumCodes.scanModeLabel(sweepKind), " cannot snapshot the operating frequency.");
            return null;
        }
        // Anything but a confirmed receive state, including unknown, stops the plan.
        if (!Boolean.FALSE.equals(state.transmitting)) {
            SpotClient.raiseIoFormatted(this.model.label, " ", EnumCodes.scanModeLabel(sweepKind), " requires verified receive state.");
            return null;
        }
        if (!state.hasNoError() || !"USB-D".equals(state.getDetailText())) {
            SpotClient.raiseIoFormatted(this.model.label, " ", EnumCodes.scanModeLabel(sweepKind), " requires configured USB-D mode.");
            return null;
        }
        // The requested band must be the one containing the current operating frequency.
        if (Band.fromFrequency(state.frequency) != band) {
            SpotClient.raiseIoFormatted(this.model.label, " ", EnumCodes.scanModeLabel(sweepKind), " band does not contain the operating frequency.");
            return null;
        }
        int rfPower = this.readLevel(new int[]{0x14, 0x0A}, "RF power");
        int modulation = this.readAudioInputLevel();
        // A zero or negative USB modulation level would make the sweep useless, so it is refused.
        if (modulation <= 0) {
            SpotClient.raiseIoFormatted(this.model.label, " USB modulation input is 0; raise TX audio input before ", EnumCodes.scanModeLabel(sweepKind), ".");
            return null;
        }
        String tunerNote;
        Integer tunerState;
        if (sweepKind == 3) {
            // Only kind 3 handles the tuner; the policy is converted to a zero-based index, with 0
            // read as built-in, 1 as an optional attached tuner and 2 as no tuner control.
            int policy = CodeUtils.zeroBasedIndex(tunerPolicy);
            if (policy == 0) {
                tunerState = this.readTunerState();
                tunerNote = "built-in antenna tuner forced to verified bypass";
            }
            else if (policy == 1) {
                tunerNote = "antenna tuner command rejected; no tuner detected";
                try {
                    tunerState = this.readTunerState();
                    tunerNote = "attached antenna tuner forced to verified bypass";
                }
                catch (Exception failure) {
                    // the tuner read reports a missing tuner without declaring it
                    if (!(failure instanceof TunerException))
                        throw failure;
                    tunerState = null;
                }
            }
            else if (policy == 2) {
                tunerNote = "this radio has no antenna-tuner control in its sweep profile";
                tunerState = null;
            }
            else {
                SpotClient.raiseIo("Unsupported SWR sweep tuner policy.");
                return null;
            }
            // A tuner already reporting state 2 blocks the sweep.
            if (tunerState != null && tunerState.intValue() == 2) {
                SpotClient.raiseIo(this.model.label + " antenna tuner is already tuning.");
                return null;
            }
        }
        else {
            tunerNote = "antenna tuner is not controlled by this manual Tune profile";
            tunerState = null;
        }
        TuneRestriction verification = TuneRestriction.supported(2, this.model.label + " " + EnumCodes.scanModeLabel(sweepKind)
                + " at verified RF power 26/255; USB modulation input " + modulation + "/255; " + tunerNote + "; " + note);
        // Only kind 3 gets a USB sweep profile; kind 1 leaves it null.
        SweepProfile profile = sweepKind == 3
                ? SweepProfile.forUsb(this.model, band, verification, frequencyError, tunerNote)
                : noProfile;
        return new IcomTuneSession(this.model, new TuneAction(this, 0), sweepKind, verification, state, rfPower, tunerState, profile, tunerNote);
    }

    public final String startBuiltInTuner() {
        // Sends tuner value 2 to 0x1C 0x01 with no readback, so success here only means the
        // command was sent.
        this.link.send(900, 0x1C, 1, 2);
        return this.model.label + " built-in ATU command accepted";
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }
}
