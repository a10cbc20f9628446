/*
 * Drives three Icom radio families over CI-V, and the int variant field chooses the behavior: 0
 * for the IC-705, 1 for the IC-7300 and IC-7300MK2, and any other value for the IC-7610. Each
 * override switches on variant, and for the IC-7300 family also on the model held by the base
 * class, to pick a model-ID match, a power conversion, a command array or a setup note. startTune
 * is the main path: it checks the requested tune type and band, snapshots the radio through
 * readState and readTunerState, and only then builds a TuneSession, IcomTuneSession or sweep plan.
 * Failures are reported through SpotClient.raiseIo, ErrorMessages.raise or ArgumentChecks.illegal,
 * and each report is followed by returning null.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;

/** Icom CI-V driver for IC-705, IC-7300/IC-7300MK2, and IC-7610. */
public final class IcomRadio extends CivRadio {

    /**
     * Every switch in this class reads this field on each call, so behavior follows its current
     * value. The switches treat 0 and 1 specially and send every other value to the IC-7610
     * branch, while onSessionStart and getDataModSource test for exactly 2.
     */
    public int variant;
    /**
     * Passed to each TuneSession that startTune builds; the IcomTuneSession carrier path does not
     * receive it.
     */
    public final SpotClient tuneLog;

    /**
     * The model, name and command array passed to the base class are chosen from variant: 2 gives
     * the IC7610 set and any other value gives the IC705 set. operatorTo is handed to the base
     * class unchanged.
     */
    public IcomRadio(final UsbCatPort port, final int operatorTo, final SpotClient tuneLog, final int variant) {
        this.variant = variant;
        super(port,
                variant == 2 ? RigModel.IC7610 : RigModel.IC705,
                variant == 2 ? "IC7610" : "IC705", operatorTo,
                variant == 2 ? new int[]{0x1A, 0x05, 0x00, 0x92} : new int[]{0x1A, 0x05, 0x01, 0x19});
        this.tuneLog = tuneLog;
    }

    /**
     * Delegates to the IC-7300 family constructor with the two IDs that modelForId maps to
     * IC7300MK2 (0xB6) and IC7300 (0x94) in variant 1, and a fresh SpotClient.
     */
    public IcomRadio(final UsbCatPort port) {
        this(port, new int[]{0xB6, 0x94}, new SpotClient(26));
    }

    /**
     * Fixes variant at 1 and starts the base class as IC7300MK2. getName, getDataModCommand and
     * the command getters re-check model on every call, so they switch to the IC-7300 arrays and
     * name whenever model holds IC7300.
     */
    public IcomRadio(final UsbCatPort port, final int[] modelIds, final SpotClient tuneLog) {
        this.variant = 1;
        super(port, RigModel.IC7300MK2, "IC7300MK2", modelIds, new int[]{0x1A, 0x05, 0x00, 0x85});
        this.tuneLog = tuneLog;
    }

    // IC-705 CI-V commands.
    public static final int[] ic705PowerCommand = {0x1A, 0x05, 0x01, 0x10};
    public static final int[] ic705SwrCommand = {0x1A, 0x05, 0x01, 0x16};
    // IC-7300 / IC-7300MK2 CI-V commands.
    public static final int[] ic7300Mk2AtuCommand = {0x1A, 0x05, 0x00, 0x85};
    /**
     * Returned by getDataModCommand only when model is IC7300; the MK2 array above serves every
     * other variant-1 model.
     */
    public static final int[] ic7300AtuCommand = {0x1A, 0x05, 0x00, 0x67};
    public static final int[] ic7300PowerCommand = {0x1A, 0x05, 0x00, 0x70};
    /**
     * ic7300PowerReadCommand and ic7300SwrReadCommand are returned only when model is IC7300; the
     * plain power and SWR arrays serve the MK2 and any other variant-1 model.
     */
    public static final int[] ic7300PowerReadCommand = {0x1A, 0x05, 0x00, 0x60};
    public static final int[] ic7300SwrCommand = {0x1A, 0x05, 0x00, 0x81};
    public static final int[] ic7300SwrReadCommand = {0x1A, 0x05, 0x00, 0x65};
    // IC-7610 CI-V commands.
    public static final int[] ic7610PowerCommand = {0x1A, 0x05, 0x00, 0x82};
    public static final int[] ic7610SwrCommand = {0x1A, 0x05, 0x00, 0x89};

    /**
     * Each variant accepts only its own reported IDs. For example, variant 1 maps 0x94 to IC7300
     * and 0xB6 to IC7300MK2, while the IC-705's 0xA4 reported to a variant-1 radio yields UNKNOWN.
     */
    @Override
    public RigModel modelForId(final int reportedId) {
        return switch (variant) {
            case 0 -> reportedId == 0xA4 ? RigModel.IC705 : RigModel.UNKNOWN;
            case 1 -> reportedId == 0x94 ? RigModel.IC7300 : reportedId == 0xB6 ? RigModel.IC7300MK2 : RigModel.UNKNOWN;
            default -> reportedId == 0x98 ? RigModel.IC7610 : RigModel.UNKNOWN;
        };
    }

    /**
     * The choice depends only on variant, not on model, so the IC-7300 and IC-7300MK2 share
     * powerTableB.
     */
    @Override
    public double rawPowerToWatts(final int raw) {
        // The IC-705 and IC-7300 family convert through their own interpolation tables; every
        // other variant scales against 100 W.
        return switch (variant) {
            case 0 -> AdifParser.interpolate(raw, AdifParser.powerTableA);
            case 1 -> AdifParser.interpolate(raw, AdifParser.powerTableB);
            default -> CallsignFormatter.powerToWatts(100.0, raw);
        };
    }

    /**
     * Returns the power command array for the variant; in variant 1 the read array is chosen only
     * when model is IC7300.
     */
    @Override
    public int[] audioOutputCommand() {
        return switch (variant) {
            case 0 -> ic705PowerCommand;
            case 1 -> model == RigModel.IC7300 ? ic7300PowerReadCommand : ic7300PowerCommand;
            default -> ic7610PowerCommand;
        };
    }

    /**
     * Sends its fixed link message only when variant is exactly 2. Other values that reach the
     * IC-7610 branches elsewhere send nothing here.
     */
    @Override
    public void onSessionStart() {
        if (variant == 2) {
            link.send(0x384, 0x07, 0xD0);
        }
    }

    /**
     * Mirrors audioOutputCommand: the same variant and model tests pick the SWR arrays instead of
     * the power arrays.
     */
    @Override
    public int[] audioInputCommand() {
        return switch (variant) {
            case 0 -> ic705SwrCommand;
            case 1 -> model == RigModel.IC7300 ? ic7300SwrReadCommand : ic7300SwrCommand;
            default -> ic7610SwrCommand;
        };
    }

    /**
     * Variant 0, and any value other than 1 and 2, falls back to the base-class value. This
     * differs from the switches that route every value except 0 and 1 to IC-7610 behavior.
     */
    @Override
    public int getDataModSource() {
        return switch (variant) {
            case 1 -> model == RigModel.IC7300 ? 3 : 1;
            case 2 -> 3;
            default -> super.getDataModSource();
        };
    }

    /**
     * Only variant 1 overrides this method: IC7300 gets ic7300AtuCommand, and any other model gets
     * the MK2 array.
     */
    @Override
    public int[] getDataModCommand() {
        return variant == 1 ? model == RigModel.IC7300 ? ic7300AtuCommand : ic7300Mk2AtuCommand : super.getDataModCommand();
    }

    /**
     * Variant 1 derives its name from model, so one instance can report IC7300 or IC7300MK2; other
     * variants keep the name given to the base class.
     */
    @Override
    public String getName() {
        return variant == 1 ? model == RigModel.IC7300 ? "IC7300" : "IC7300MK2" : super.getName();
    }

    /**
     * Builds a readable status line by reading the radio live. Non-IO exceptions propagate, while
     * IO failures are folded into the text.
     */
    @Override
    public String getExtraSetupNote() {
        return switch (variant) {
            case 0 -> {
                // This default text stands when readTunerState fails with a TunerException. State
                // 0 gives off, 1 gives on, and any other value reads as tuning.
                String tuner = "AH-705 not detected (tuner command rejected)";
                try {
                    int state = readTunerState();
                    if (state == 0)
                        tuner = "AH-705 tuner command available (off)";
                    else if (state == 1)
                        tuner = "AH-705 tuner command available (on)";
                    else
                        tuner = "AH-705 positively detected (tuning)";
                } catch (Exception e) {
                    // the tuner read reports its IOExceptions without declaring them
                    if (!(e instanceof IOException))
                        throw e;
                    // A TunerException means the command was rejected: no AH-705 attached.
                    if (!(e instanceof TunerException))
                        tuner = "AH-705 status unavailable (" + e.getMessage() + ")";
                }
                // Runs even when the tuner read failed, so the input level is appended to
                // whichever tuner text was set. For example, state 1 with level 40 yields "AH-705
                // tuner command available (on); USB modulation input 40/255".
                try {
                    tuner += "; USB modulation input " +
                            readAudioInputLevel() + "/255";
                } catch (Exception ex) {
                    if (!(ex instanceof IOException))
                        throw ex;
                    tuner += "; USB modulation input unavailable";
                }
                yield tuner;
            }
            // Here the catch makes no TunerException distinction: any IOException ends in the
            // unavailable text carrying its message, labelled with model.label.
            case 1 -> {
                try {
                    int state = readTunerState();
                    String stateText = "tuning";
                    if (state == 0)
                        stateText = "bypassed";
                    else if (state == 1)
                        stateText = "on";
                    yield model.label + " built-in ATU command available (" + stateText
                            + ")";
                } catch (Exception e) {
                    if (!(e instanceof IOException))
                        throw e;
                    yield model.label + " built-in ATU status unavailable ("
                            + e.getMessage() + ")";
                }
            }
            // Uses the same state mapping as variant 1, but with a fixed IC-7610 label instead of
            // model.label.
            default -> {
                try {
                    int state = readTunerState();
                    String stateText = "tuning";
                    if (state == 0)
                        stateText = "bypassed";
                    else if (state == 1)
                        stateText = "on";
                    yield "IC-7610 built-in ATU command available (" + stateText + ")";
                } catch (Exception e) {
                    if (!(e instanceof IOException))
                        throw e;
                    yield "IC-7610 built-in ATU status unavailable ("
                            + e.getMessage() + ")";
                }
            }
        };
    }

    /**
     * The band check that a model-specific reduced-power/SWR qualification makes before its plan
     * is built: the band must be one the radio supports.
     */
    public static void requireTuneBand(CivRadio radio, Band band) {
        // A null band is named "no band" in the message rather than dereferenced.
        if (band == null || !radio.getSupportedBands().contains(band)) {
            SpotClient.raiseIo(radio.model.label + " reduced-power/SWR qualification is unavailable on "
                    + (band == null ? "no band" : band.label) + ".");
        }
    }

    @Override
    public RadioSession4 startTune(int type, Band band) throws IOException {
        // Tune types: 0 = none selected, 1 and 2 = tuner tunes, 3 = audio carrier tune.
        RadioSession4 session = null;
        // Each branch either reports a failure and returns null, delegates to the base class, or
        // assigns session, which is returned at the end.
        switch (variant) {
            case 0 -> {
                // Type 0 is rejected the same way in all three variants, before any radio I/O.
                if (type == 0) {
                    ArgumentChecks.illegal("Radio service is required.");
                    return null;
                }
                // Auto Tune runs the band check, then requireModel, then the state snapshot and
                // checkTuneState, and only then probes the tuner.
                if (type == 2) {
                    if (band == null || !SUPPORTED_BANDS.contains(band)) {
                        SpotClient.raiseIo("IC-705 Auto Tune is unavailable outside HF and 6 meters.");
                        return null;
                    }
                    requireModel("Auto Tune");
                    RadioStatus2 tuneStatus = readState(false);
                    checkTuneState(tuneStatus, band, 2);
                    int tuneMode1;
                    // In this path a TunerException means no AH-705 is attached, and it is
                    // reported as a failure with the exception as cause; other exceptions
                    // propagate.
                    try {
                        tuneMode1 = this.readTunerState();
                    } catch (Exception e) {
                        if (!(e instanceof TunerException))
                            throw e;
                        SpotClient.raiseIoCause("IC-705 Auto Tune requires a positively detected AH-705.", e);
                        return null;
                    }
                    // State 2 is treated as tuning by every readTunerState test in this class, so
                    // starting while the tuner is tuning is refused.
                    if (tuneMode1 == 2) {
                        SpotClient.raiseIo("IC-705 AH-705 is already tuning.");
                        return null;
                    }
                    TuneRestriction qualificationTune1 = TuneRestriction.supported(1,
                            "IC-705 AH-705 tuner command and idle state verified live; attached-tuner HIL required");
                    session = new TuneSession(model, new TuneAction(this, 1), tuneLog,
                            2, qualificationTune1, tuneStatus, tuneMode1);
                } else if (type == 1 || type == 3) {
                    if (band == null) {
                        ErrorMessages.raise("IC-705 ", EnumCodes.scanModeLabel(type), " requires a selected band.");
                        return null;
                    }
                    // A detected AH-705 is forced to bypass before the carrier
                    // starts; a rejected tuner command means none is attached.
                    Integer state = null;
                    // Unlike Auto Tune, a rejected tuner command is accepted here and leaves state
                    // null, meaning no AH-705. The IOException thrown for state 2 is a plain
                    // IOException, so it escapes the TunerException catch and aborts the start.
                    try {
                        state = this.readTunerState();
                        if (state == 2)
                            throw new IOException("IC-705 antenna tuner is already tuning.");
                    } catch (TunerException _) {
                        // Tuner command rejected: no AH-705 attached.
                    }
                    final RadioStatus2 preStatus = readState(false);
                    checkTuneState(preStatus, band, type);
                    // The RF power level read before the tune is passed to IcomTuneSession as
                    // anchor, together with the state snapshot.
                    int anchor = readLevel(new int[]{0x14, 0x0A}, "RF power");
                    int modulationLevel = readAudioInputLevel();
                    // A level of 0 or below is refused before any session exists.
                    if (modulationLevel <= 0) {
                        ErrorMessages.raise("IC-705 USB modulation input is 0; raise TX audio input before ",
                                EnumCodes.scanModeLabel(type), ".");
                        return null;
                    }
                    // For example, state 1 gives "AH-705 state 1 will be forced to verified
                    // bypass".
                    String tunerNote = state == null
                            ? "no AH-705 detected"
                            : "AH-705 state " + state + " will be forced to verified bypass";
                    TuneRestriction qualificationTune2 = TuneRestriction.supported(2,
                            "IC-705 " + EnumCodes.scanModeLabel(type) + " carrier at verified 1 W power; "
                                    + tunerNote + "; USB modulation input "
                                    + modulationLevel + "/255.");
                    // Only type 3 gets a sweep profile, and type 1 passes null. The single range
                    // starts 1500 Hz above the band's low edge: a band starting at 14,000,000 Hz
                    // sweeps from 14,001,500 Hz up to band.highHz.
                    SweepProfile sweep = type == 3
                            ? new SweepProfile(qualificationTune2, 2, 1500, 120L, 120L, 30L, 50L, 50L,
                            "IC-705 USB-D 1500 Hz audio carrier at RF power 26/255",
                            "Fixed 10% PCM peak with 50 ms raised-cosine start/stop ramps",
                            "AH-705 bypass is verified when present; command rejection verifies absence",
                            Collections.singletonList(new SweepRange(
                                    band.lowHz + 1_500L, band.highHz)))
                            : null;
                    session = new IcomTuneSession(model, new TuneAction(this, 0),
                            type, qualificationTune2, preStatus, anchor, state, sweep,
                            "antenna tuner command rejected");
                } else {
                    SpotClient.raiseIo(EnumCodes.scanModeLabel(type) + " is not yet qualified on IC-705.");
                    return null;
                }
            }
            // Type 3 is handled first, so the calibration sweep needs only requireTuneBand, while
            // the other types need a SUPPORTED_BANDS band and the live snapshot. Any type other
            // than 0 and 3 is handled as a tuner tune.
            case 1 -> {
                if (type == 0) {
                    ArgumentChecks.illegal("Radio service is required.");
                    return null;
                }
                if (type == 3) {
                    requireTuneBand(this, band);
                    session = buildSweepPlan(3, band,
                            30L, "model-specific reduced-power/SWR calibration", 1);
                } else if (band == null || !SUPPORTED_BANDS.contains(band)) {
                    SpotClient.raiseIo(EnumCodes.scanModeLabel(type)
                            + " is unavailable outside the " + model.label + " HF/6 m bands.");
                    return null;
                } else {
                    RadioStatus2 tuneStatus = readState(false);
                    // These checks repeat checkTuneState's conditions inline, add a hasNoError
                    // test, and use model.label in place of the IC-705 prefix.
                    if (tuneStatus.frequency == null || tuneStatus.frequency <= 0L) {
                        SpotClient.raiseIo(model.label + " Tune cannot snapshot the operating frequency.");
                        return null;
                    }
                    if (!Boolean.FALSE.equals(tuneStatus.transmitting)) {
                        SpotClient.raiseIo(model.label + " Tune requires verified receive state.");
                        return null;
                    }
                    // hasNoError is tested first, so a status carrying an error is refused even if
                    // its detail text reads USB-D.
                    if (!tuneStatus.hasNoError() || !"USB-D".equals(tuneStatus.getDetailText())) {
                        SpotClient.raiseIo(model.label + " Tune requires configured USB-D mode.");
                        return null;
                    }
                    // The band derived from the live frequency must equal the requested band; any
                    // mismatch is refused.
                    if (Band.bandForFrequency(tuneStatus.frequency) != band) {
                        SpotClient.raiseIo(model.label + " Tune band does not contain the operating frequency.");
                        return null;
                    }
                    // There is no catch here, so any exception from the tuner read propagates
                    // unchanged, unlike the IC-705 paths.
                    int tuneMode2 = this.readTunerState();
                    if (tuneMode2 == 2) {
                        SpotClient.raiseIo(model.label + " built-in ATU is already tuning.");
                        return null;
                    }
                    String label;
                    // Only IC7300 and IC7300MK2 get a label; any other model, UNKNOWN included,
                    // refuses the tune.
                    switch (model) {
                        case IC7300 -> label = "IC-7300 built-in ATU and native tuning carrier verified live";
                        case IC7300MK2 -> label = "IC-7300MK2 built-in ATU and native tuning carrier verified live";
                        default -> {
                            SpotClient.raiseIo("IC-7300 family Tune requires authoritative model identity.");
                            return null;
                        }
                    }
                    TuneRestriction qualificationTune3 = TuneRestriction.supported(1,
                            EnumCodes.scanModeLabel(type) + ": " + label);
                    session = new TuneSession(model, new TuneAction(this, 1), tuneLog,
                            type, qualificationTune3, tuneStatus, tuneMode2);
                }
            }
            // This branch covers variant 2 and every other value except 0 and 1.
            default -> {
                if (type == 0) {
                    ArgumentChecks.illegal("Radio service is required.");
                    return null;
                }
                if (type == 3) {
                    requireTuneBand(this, band);
                    session = buildSweepPlan(3, band,
                            30L,
                            "IC-7610 MAIN-receiver reduced-power/SWR calibration", 1);
                } else if (type == 2 || type == 1) {
                    if (band == null || !SUPPORTED_BANDS.contains(band)) {
                        SpotClient.raiseIo("IC-7610 Tune is unavailable outside HF and 6 meters.");
                        return null;
                    }
                    // requireModel runs before the snapshot, in the same order as IC-705 Auto
                    // Tune.
                    requireModel(EnumCodes.scanModeLabel(type));
                    var tuneStatus = readState(false);
                    if (tuneStatus.frequency == null || tuneStatus.frequency <= 0L) {
                        ErrorMessages.raise("IC-7610 ", EnumCodes.scanModeLabel(type),
                                " cannot snapshot the operating frequency.");
                        return null;
                    }
                    if (!Boolean.FALSE.equals(tuneStatus.transmitting)) {
                        ErrorMessages.raise("IC-7610 ", EnumCodes.scanModeLabel(type),
                                " requires verified receive state.");
                        return null;
                    }
                    if (!tuneStatus.hasNoError() || !"USB-D".equals(tuneStatus.getDetailText())) {
                        ErrorMessages.raise("IC-7610 ", EnumCodes.scanModeLabel(type),
                                " requires configured USB-D mode.");
                        return null;
                    }
                    if (Band.bandForFrequency(tuneStatus.frequency) != band) {
                        ErrorMessages.raise("IC-7610 ", EnumCodes.scanModeLabel(type),
                                " band does not contain the operating frequency.");
                        return null;
                    }
                    // As in the IC-7300 family, exceptions from the tuner read propagate uncaught.
                    int tuneMode = this.readTunerState();
                    if (tuneMode == 2) {
                        SpotClient.raiseIo("IC-7610 antenna tuner is already tuning.");
                        return null;
                    }
                    TuneRestriction qualificationTune = TuneRestriction.supported(1,
                            "IC-7610 built-in ATU and native tuning carrier verified live; model-specific field qualification required");
                    session = new TuneSession(model, new TuneAction(this, 1), tuneLog,
                            type, qualificationTune,
                            tuneStatus, tuneMode);
                } else {
                    // Types other than 0 to 3 go to the base class here. The IC-705 branch refuses
                    // such types, and the IC-7300 branch treats them like types 1 and 2.
                    return super.startTune(type, band);
                }
            }
        }
        return session;
    }

    /**
     * Shared by both IC-705 tune paths. Each failed check reports through ErrorMessages.raise and
     * skips the remaining checks. The IC-705 message prefix is fixed, and no hasNoError test is
     * made, unlike the other variants' inline checks.
     */
    public static void checkTuneState(RadioStatus2 status,
                                      Band band,
                                      int type) {
        if (status.frequency == null || status.frequency <= 0L) {
            ErrorMessages.raise("IC-705 ",
                    EnumCodes.scanModeLabel(type),
                    " cannot snapshot the operating frequency.");
            return;
        }
        if (!Boolean.FALSE.equals(status.transmitting)) {
            ErrorMessages.raise("IC-705 ",
                    EnumCodes.scanModeLabel(type),
                    " requires verified receive state.");
            return;
        }
        if (!"USB-D".equals(status.getDetailText())) {
            ErrorMessages.raise("IC-705 ",
                    EnumCodes.scanModeLabel(type),
                    " requires configured USB-D mode.");
            return;
        }
        if (Band.bandForFrequency(status.frequency) != band)
            ErrorMessages.raise("IC-705 ",
                    EnumCodes.scanModeLabel(type),
                    " band does not contain the operating frequency.");
    }
}
