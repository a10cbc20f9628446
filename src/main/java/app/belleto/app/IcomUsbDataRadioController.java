/*
 * Drives an Icom transceiver over CI-V by sending command bytes through an IcomCivSession and
 * checking each reply. Until readIdentityAndStatus succeeds, every command goes to the first
 * configured address. That method probes the configured addresses in order with the transceiver-ID
 * query, and the first accepted one becomes the civ session and activeCivAddress that all later
 * calls share. readOperatingStatus turns frequency, mode, data mode, split, RIT, XIT, VOX, TX and
 * DATA MOD replies into a RadioStatus whose preflight names the first blocking setting. The
 * setting methods write a value, read it back and throw IOException on any mismatch.
 */
package app.belleto.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base for Icom CI-V rigs driven in USB data mode with the DATA MOD source set to USB.
 * Control commands are verified by reading the state back.
 */
abstract class IcomUsbDataRadioController implements RadioController {
    /**
     * Reply timeout in milliseconds passed to every query and set call.
     */
    private static final int TIMEOUT_MS = 900;
    /**
     * MODE_USB is the mode byte seen in 0x04 replies and written with 0x06, DATA_ON is the 0x1A
     * 0x06 data-mode value, and SOURCE_USB is the DATA MOD source value.
     */
    private static final int MODE_USB = 0x01;
    private static final int DATA_ON = 0x01;
    private static final int SOURCE_USB = 0x01;

    private final RadioControlTransport transport;
    private final RadioModel radioModel;
    private final String diagnosticPrefix;
    /**
     * Copied so later changes to the caller's array cannot alter probing; each entry is masked to
     * 0xFF wherever it is used.
     */
    private final int[] civAddresses;
    /**
     * Model-specific command bytes that query the DATA MOD source; initialize writes the source by
     * appending SOURCE_USB to them.
     */
    private final int[] dataModCommand;

    /**
     * Replaced only by readIdentityAndStatus; starts out bound to the first configured address.
     */
    private IcomCivSession civ;
    private int activeCivAddress;

    IcomUsbDataRadioController(
            RadioControlTransport transport,
            RadioModel radioModel,
            String diagnosticPrefix,
            int civAddress,
            int... dataModCommand
    ) {
        // A single address becomes a one-element array so both constructors share one validation
        // path.
        this(transport, radioModel, diagnosticPrefix, new int[] {civAddress}, dataModCommand);
    }

    IcomUsbDataRadioController(
            RadioControlTransport transport,
            RadioModel radioModel,
            String diagnosticPrefix,
            int[] civAddresses,
            int... dataModCommand
    ) {
        // At least one address is required because the initial session is built from element 0.
        if (civAddresses == null || civAddresses.length == 0) {
            throw new IllegalArgumentException("At least one CI-V address is required.");
        }
        this.transport = transport;
        this.radioModel = radioModel;
        this.diagnosticPrefix = diagnosticPrefix;
        this.civAddresses = Arrays.copyOf(civAddresses, civAddresses.length);
        this.dataModCommand = Arrays.copyOf(dataModCommand, dataModCommand.length);
        // Masking makes a negative int form usable, e.g. -108 becomes 148 (0x94).
        this.activeCivAddress = this.civAddresses[0] & 0xFF;
        this.civ = new IcomCivSession(transport, activeCivAddress);
    }

    @Override public final RadioModel model() { return radioModel; }
    @Override public final RadioCapabilities capabilities() { return RadioCapabilities.forModel(model()); }
    /**
     * The frequency argument is ignored and every RadioBand value is returned.
     */
    @Override public final List<RadioBand> supportedBands(long currentFrequencyHz) { return HF_AND_SIX_METER_BANDS; }

    @Override
    public final RadioStatus readIdentityAndStatus() throws IOException {
        IOException lastFailure = null;
        // A probe failure (timeout, short reply or rejected ID) is remembered, and the next
        // address is tried.
        for (int configuredAddress : civAddresses) {
            int candidate = configuredAddress & 0xFF;
            IcomCivSession candidateSession = new IcomCivSession(transport, candidate);
            try {
                // The ID is read at index 2 of the reply, after the two echoed command bytes, so
                // at least three bytes are required.
                byte[] id = candidateSession.query(TIMEOUT_MS, 0x19, 0x00);
                requireLength(id, 3, "transceiver ID");
                int reportedAddress = id[2] & 0xFF;
                // The reported ID only has to match some configured address, not necessarily the
                // one being probed.
                if (!acceptsIdentity(reportedAddress)) {
                    throw new IOException(String.format(
                            Locale.US,
                            "CI-V transceiver ID %02X is not valid for %s.",
                            reportedAddress,
                            model().label
                    ));
                }
                // The shared session switches only after the ID check passes.
                activeCivAddress = candidate;
                civ = candidateSession;
                return readOperatingStatus(true);
            } catch (IOException ex) {
                lastFailure = ex;
            }
        }
        // Reached only when every address failed; the message lists all addresses and the last
        // error, which is also chained as the cause.
        throw new IOException(
                model().label + " did not respond with a recognized CI-V identity at " + formattedAddresses() + "."
                        + (lastFailure == null ? "" : " Last error: " + lastFailure.getMessage()),
                lastFailure
        );
    }

    @Override
    public final RadioStatus readOperatingStatus(boolean includeReceiverHealth) throws IOException {
        // Byte 0 echoes 0x03, and the frequency is decoded from offset 1, which needs at least six
        // bytes.
        byte[] frequencyFrame = civ.query(TIMEOUT_MS, 0x03);
        requireLength(frequencyFrame, 6, "frequency");
        long frequencyHz = IcomCivSession.decodeFrequency(frequencyFrame, 1);

        byte[] modeFrame = civ.query(TIMEOUT_MS, 0x04);
        requireLength(modeFrame, 2, "mode");
        // Each value byte sits right after the echoed command bytes: index 1 for 0x04, index 2 for
        // 0x1A 0x06.
        int mode = modeFrame[1] & 0xFF;
        byte[] dataModeFrame = civ.query(TIMEOUT_MS, 0x1A, 0x06);
        requireLength(dataModeFrame, 3, "data mode");
        int dataMode = dataModeFrame[2] & 0xFF;

        boolean split = readBoolean(0x0F);
        boolean rit = readBoolean(0x21, 0x01);
        boolean xit = readBoolean(0x21, 0x02);
        boolean transmitting = readBoolean(0x1C, 0x00);
        boolean vox = readBoolean(0x16, 0x46);
        // The source byte is at index dataModCommand.length; for example, a two-byte command puts
        // it at index 2.
        byte[] dataModFrame = civ.query(TIMEOUT_MS, dataModCommand);
        requireLength(dataModFrame, dataModCommand.length + 1, "DATA MOD source");
        int dataModSource = dataModFrame[dataModCommand.length] & 0xFF;

        // Mode 0x01 with data on gives "USB-D", with data off "USB"; any other mode is shown in
        // hex, e.g. 0x03 gives "CI-V 03".
        String modeName = mode == MODE_USB
                ? (dataMode == DATA_ON ? "USB-D" : "USB")
                : String.format(Locale.US, "CI-V %02X", mode);
        // %011d zero-pads the frequency to eleven digits, so 14074000 Hz becomes 00014074000.
        String raw = String.format(
                Locale.US,
                "%s;IF%011d;MODE%s;DATA%d;SPLIT%d;RIT%d;XIT%d;VOX%d;TQ%d;DATAMOD%d;",
                diagnosticPrefix,
                frequencyHz,
                modeName,
                dataMode,
                split ? 1 : 0,
                rit ? 1 : 0,
                xit ? 1 : 0,
                vox ? 1 : 0,
                transmitting ? 1 : 0,
                dataModSource
        );
        // The mode and DATA MOD fields are 0 when the expected value is present and carry the raw
        // value otherwise, so a nonzero value marks a deviation.
        RadioOperatingDiagnostics diagnostics = new RadioOperatingDiagnostics(
                null,
                rit,
                xit,
                split,
                modeName,
                "0",
                null,
                mode == MODE_USB ? 0 : mode,
                vox,
                null,
                null,
                dataModSource == SOURCE_USB ? 0 : dataModSource,
                null,
                null,
                null,
                null,
                null,
                ""
        );
        // Carries the first failing check from operationalProblem, or "none".
        RadioPreflightResult preflight = new RadioPreflightResult(
                operationalProblem(transmitting, split, rit, xit, vox, mode, dataMode, dataModSource),
                "none"
        );
        return new RadioStatus(
                raw,
                frequencyHz,
                model(),
                String.format(Locale.US, "CI-V %02X", activeCivAddress),
                transmitting,
                diagnostics,
                preflight
        );
    }

    @Override
    public final String initialize(RadioStatus verifiedStatus) throws IOException {
        // Boolean settings are each written and read back at once; the VFO, mode/filter, data mode
        // and DATA MOD writes are checked together by the readOperatingStatus call afterwards.
        setAndVerifyBoolean(new int[] {0x1C, 0x00}, false, "receive");
        civ.set(TIMEOUT_MS, 0x07, 0x00); // VFO A.
        setAndVerifyBoolean(new int[] {0x0F}, false, "simplex");
        setAndVerifyBoolean(new int[] {0x21, 0x01}, false, "RIT off");
        setAndVerifyBoolean(new int[] {0x21, 0x02}, false, "XIT off");
        setAndVerifyBoolean(new int[] {0x16, 0x46}, false, "VOX off");
        // Data bytes are the mode (USB) followed by filter 0x01.
        civ.set(TIMEOUT_MS, 0x06, MODE_USB, 0x01); // USB at FIL1.
        civ.set(TIMEOUT_MS, 0x1A, 0x06, 0x01, DATA_ON); // DATA mode on.
        civ.set(TIMEOUT_MS, append(dataModCommand, SOURCE_USB));
        // Throws if the combined readback still reports a problem after all writes.
        RadioStatus status = readOperatingStatus(false);
        if (!status.isOperationallyConfigured()) {
            throw new IOException(model().label + " initialization did not verify: "
                    + status.operationalProblem());
        }
        return model().label + " explicit state: RX, VFO A, simplex, RIT/XIT/VOX off, "
                + "USB-D FIL1, DATA MOD USB";
    }

    @Override
    public final String setFrequency(long frequencyHz) throws IOException {
        // The BCD frequency bytes are prefixed with command 0x05.
        byte[] bcd = IcomCivSession.encodeFrequency(frequencyHz);
        int[] data = new int[bcd.length + 1];
        data[0] = 0x05;
        for (int index = 0; index < bcd.length; index++) {
            data[index + 1] = bcd[index] & 0xFF;
        }
        civ.set(TIMEOUT_MS, data);
        // The readback must equal the request exactly; any difference throws.
        byte[] confirmation = civ.query(TIMEOUT_MS, 0x03);
        requireLength(confirmation, 6, "frequency confirmation");
        long confirmedHz = IcomCivSession.decodeFrequency(confirmation, 1);
        if (confirmedHz != frequencyHz) {
            throw new IOException(model().label + " frequency confirmation failed: requested "
                    + frequencyHz + " Hz, received " + confirmedHz + " Hz.");
        }
        return model().label + " frequency confirmed at " + confirmedHz + " Hz";
    }

    @Override
    public final String beginTransmit() throws IOException {
        // Writes 1 to 0x1C 0x00 and succeeds only if the radio reads back as transmitting.
        setAndVerifyBoolean(new int[] {0x1C, 0x00}, true, "transmit");
        return model().label + " TX state verified";
    }

    @Override
    public final String endTransmit() throws IOException {
        setAndVerifyBoolean(new int[] {0x1C, 0x00}, false, "receive");
        return model().label + " RX state verified";
    }

    @Override
    public final RadioTxTelemetry readTransmitTelemetry() throws IOException {
        // Reads the Po meter (0x15 0x11) and the SWR meter (0x15 0x12); the raw hex frames go into
        // the diagnostic string.
        boolean transmitting = readBoolean(0x1C, 0x00);
        MeterReading powerMeter = readMeter(0x11, "Po");
        MeterReading swrMeter = readMeter(0x12, "SWR");
        return new RadioTxTelemetry(
                null,
                powerPercentFromMeter(powerMeter.value),
                swrFromMeter(swrMeter.value),
                transmitting,
                diagnosticPrefix + ";TQ" + (transmitting ? "1" : "0")
                        + ";PO" + powerMeter.value + "[" + powerMeter.raw + "]"
                        + ";SWR" + swrMeter.value + "[" + swrMeter.raw + "];"
        );
    }

    /**
     * Piecewise linear: 0–143 maps to 0–50%, 143–213 to 50–100%, and anything above 213 to 100%;
     * e.g. 178 gives 50 + 50·35/70 = 75%.
     */
    static double powerPercentFromMeter(int value) {
        int n = Math.max(0, Math.min(255, value));
        if (n <= 143) return 50d * n / 143d;
        if (n <= 213) return 50d + (50d * (n - 143) / 70d);
        return 100d;
    }

    /**
     * Breakpoints are 0→1.0, 48→1.5, 80→2.0 and 120→3.0, then 1.0 per 40 steps; e.g. 64 gives 1.75
     * and 255 gives 6.375.
     */
    static double swrFromMeter(int value) {
        int n = Math.max(0, Math.min(255, value));
        if (n <= 48) return 1d + (0.5d * n / 48d);
        if (n <= 80) return 1.5d + (0.5d * (n - 48) / 32d);
        if (n <= 120) return 2d + ((n - 80d) / 40d);
        return 3d + ((n - 120d) / 40d);
    }

    /**
     * Fixed-size list built once from all RadioBand values.
     */
    private static final List<RadioBand> HF_AND_SIX_METER_BANDS = Arrays.asList(RadioBand.values());

    // The reported transceiver ID must match one of the configured CI-V addresses.
    private boolean acceptsIdentity(int reportedAddress) {
        for (int configuredAddress : civAddresses) {
            if ((configuredAddress & 0xFF) == reportedAddress) return true;
        }
        return false;
    }

    /**
     * Joins the addresses as two-digit hex with an h suffix, e.g. {0x10, 0x2A} gives "10h or 2Ah".
     */
    private String formattedAddresses() {
        StringBuilder builder = new StringBuilder();
        for (int address : civAddresses) {
            if (builder.length() > 0) builder.append(" or ");
            builder.append(String.format(Locale.US, "%02Xh", address & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Pairs a decoded meter value with the hex of its reply frame for diagnostics.
     */
    private static final class MeterReading {
        final int value;
        final String raw;

        MeterReading(int value, String raw) {
            this.value = value;
            this.raw = raw;
        }
    }

    private MeterReading readMeter(int subcommand, String label) throws IOException {
        byte[] frame = civ.query(TIMEOUT_MS, 0x15, subcommand);
        requireLength(frame, 4, label + " meter");
        // Decodes two bytes from index 2; values outside 0–255 are rejected, matching the range
        // the conversion methods clamp to.
        int value = IcomCivSession.decodeBcd(frame, 2, 2);
        if (value < 0 || value > 255) {
            throw new IOException(model().label + " returned an invalid " + label
                    + " meter value " + value + ": " + IcomCivSession.hex(frame));
        }
        return new MeterReading(value, IcomCivSession.hex(frame));
    }

    private boolean readBoolean(int... command) throws IOException {
        byte[] frame = civ.query(TIMEOUT_MS, command);
        requireLength(frame, command.length + 1, "boolean status");
        // Any nonzero byte after the echoed command counts as true.
        return (frame[command.length] & 0xFF) != 0;
    }

    private void setAndVerifyBoolean(int[] command, boolean enabled, String purpose) throws IOException {
        // The command bytes are sent with 1 or 0 appended, then the same bytes without the value
        // are queried to confirm.
        civ.set(TIMEOUT_MS, append(command, enabled ? 1 : 0));
        byte[] confirmation = civ.query(TIMEOUT_MS, command);
        requireLength(confirmation, command.length + 1, purpose);
        int value = confirmation[command.length] & 0xFF;
        boolean actual = value != 0;
        // A confirmation such as 2 counts as enabled, so only zero versus nonzero is compared.
        if (actual != enabled) {
            throw new IOException(model().label + " did not confirm " + purpose + ": expected "
                    + (enabled ? 1 : 0) + ", received " + value
                    + " in [" + IcomCivSession.hex(confirmation) + "].");
        }
    }

    private String operationalProblem(
            boolean transmitting,
            boolean split,
            boolean rit,
            boolean xit,
            boolean vox,
            int mode,
            int dataMode,
            int dataModSource
    ) {
        // Checks run in fixed priority, and only the first problem found is reported.
        if (transmitting) return "radio unexpectedly in TX";
        if (split) return "split is enabled";
        if (rit) return "RIT is enabled";
        if (xit) return "XIT is enabled";
        if (vox) return "VOX is enabled";
        if (mode != MODE_USB) return "radio is not in USB mode";
        if (dataMode != DATA_ON) return "radio DATA mode is not enabled";
        if (dataModSource != SOURCE_USB) return model().label + " DATA MOD source is not USB";
        return "none";
    }

    private void requireLength(byte[] frame, int minimum, String purpose) throws IOException {
        // A null reply is treated the same as a too-short one.
        if (frame == null || frame.length < minimum) {
            throw new IOException(model().label + " returned an incomplete " + purpose
                    + " reply: " + IcomCivSession.hex(frame));
        }
    }

    private static int[] append(int[] base, int value) {
        // Returns a new array one longer than base, so callers' command arrays are never modified.
        int[] result = Arrays.copyOf(base, base.length + 1);
        result[result.length - 1] = value;
        return result;
    }
}
