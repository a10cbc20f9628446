/*
 * Drives one QMX tune session over its CAT port. readRadioName enters native Tune with MD8 and
 * polls MD/TQ/PC/SW telemetry until the parsed state is a high-power digital mode; readStatus
 * rechecks that telemetry while Tune runs. readFrequencyState and restoreState leave Tune with MD0
 * and confirm receive. nativeActive records that MD8 was sent and not yet undone, while restoring
 * and restoreResult stop reentry and let restoreState hand back its first finished report. Port
 * and radio failures are wrapped as IOException naming the phase, and restoreState collects them
 * into Outcome notes instead of throwing them.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** One QMX native Tune session: enters the MD8 carrier, checks its telemetry,
 * describes the SWR sweep and restores the radio afterwards. */
public final class QmxTuneSession implements RadioSession4 {
    public final UsbCatPort nativeLink;
    public final RuntimeServiceHub radio;
    public final NetworkGateway device;
    public final int mode;
    public final TuneRestriction band;
    public final Band sweepBand;
    public final RadioStatus2 originalState;
    /**
     * Set once MD8 is written and cleared only after a successful exit or by restoreState;
     * setFrequency refuses while it is set and readStatus requires it.
     */
    public boolean nativeActive;
    public boolean restoring;
    /**
     * Once non-null, restoreState returns it unchanged and checkNotCleaningUp refuses further
     * operations.
     */
    public RadioStatusReport restoreResult;
    /**
     * Pause in ms before each of the three telemetry polls on Tune entry: 150 + 250 + 400 = 800 ms
     * of waiting at most.
     */
    public static final long[] tuneDelays = {150L, 250L, 400L};
    /**
     * Pause before each of the three receive checks after MD0, which is itself followed by 120 ms;
     * at worst 120 + 80 + 160 + 320 = 680 ms.
     */
    public static final long[] retryDelays = {80L, 160L, 320L};

    public QmxTuneSession(UsbCatPort nativeLink, RuntimeServiceHub radio,
                   NetworkGateway device, int mode, TuneRestriction band,
                   Band sweepBand, RadioStatus2 originalState) {
        // Mode 0 or a missing band or sweep band is rejected; if the helper returned, throw null
        // would still end construction with a NullPointerException.
        if (mode == 0 || band == null || sweepBand == null) {
            RemoteDataLoader.throwIllegalMessage("QMX tune session dependencies are required.");
            throw null;
        }
        this.nativeLink = nativeLink;
        this.radio = radio;
        this.device = device;
        this.mode = mode;
        this.band = band;
        this.sweepBand = sweepBand;
        this.originalState = originalState;
    }

    @Override
    public final TuneRestriction getCapabilities() {
        return band;
    }

    /**
     * Only mode 3 sessions describe a sweep; the profile holds one range from sweepBand.lowHz to
     * sweepBand.highHz, with the band as its capabilities.
     */
    @Override
    public final SweepProfile getSwrSweepProfile() {
        this.checkNotCleaningUp();
        if (mode != 3) {
            SpotClient.raiseIo("The QMX session was not opened for an SWR sweep.");
            return null;
        }
        Band sweepBand = this.sweepBand;
        if (sweepBand == null) {
            RemoteDataLoader.throwIllegalMessage("QMX sweep band is required.");
            return null;
        }
        long min = sweepBand.lowHz;
        long max = sweepBand.highHz;
        List ranges = Collections.singletonList(new SweepRange(min, max));
        TuneRestriction band = this.band;
        return new SweepProfile(
                band, 1, 0,
                300L, 300L, 50L, 5L, 5L,
                "QMX native MD8 SWR Tune",
                "Verified Blackman-Harris envelope with 5 ms rise/fall",
                "No antenna tuner; native QMX load measurement", ranges);
    }

    /**
     * Enters native Tune. It drains stale input, writes MD8, then up to three times waits and
     * queries "MD;TQ;PC;SW;" with an 800 timeout, returning the description of the first state
     * that is a high-power digital mode.
     */
    @Override
    public final String readRadioName() {
        try {
            UsbCatPort nativeLink = this.nativeLink;
            checkNotCleaningUp();
            if (nativeActive) {
                SpotClient.raiseIo("QMX native Tune is already active.");
                return null;
            }
            try {
                nativeLink.drainInput();
            } catch (RuntimeException | LinkageError e) {
                throw wrapError("native Tune entry", e);
            }
            try {
                nativeLink.writeAscii("MD8;");
            } catch (RuntimeException | LinkageError e) {
                throw wrapError("native Tune entry", e);
            }
            // Set before polling, so if the exit in a failure path also fails the flag stays true
            // and a later restoreState still sends MD0.
            nativeActive = true;

            RadioOperatingController initialState = RadioOperatingController.parseStatus("");

            try {
                for (long delay : tuneDelays) {
                    pause(delay, "native Tune entry");
                    String[] prefixes = {"MD", "TQ", "PC", "SW"};
                    String status;
                    try {
                        status = nativeLink.sendAndReadUntil("MD;TQ;PC;SW;", 800, prefixes);
                    } catch (RuntimeException | LinkageError error) {
                        throw wrapError("native Tune telemetry", error);
                    }
                    RadioOperatingController verified = RadioOperatingController.parseStatus(status);
                    if (verified.isHighPowerDigitalMode()) {
                        return verified.describe();
                    }
                    // Each poll replaces the state parsed from the empty reply; the last one is
                    // what the rejection message describes.
                    initialState = verified;
                }
            } catch (IOException failure) {
                try {
                    exitNative();
                    nativeActive = false;
                } catch (IOException exitFailure) {
                    failure.addSuppressed(exitFailure);
                }
                throw failure;
            }
            // Reached after three polls with no verified carrier; Tune is exited the same way and
            // the rejection is thrown with the last parsed state.
            IOException rejected = new IOException("QMX did not verify its active native Tune carrier: " + initialState.describe());
            try {
                exitNative();
                nativeActive = false;
            } catch (IOException e) {
                rejected.addSuppressed(e);
            }
            throw rejected;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Polls the same four-command telemetry once and accepts it only when it shows an active,
     * measurable carrier.
     */
    @Override
    public final MeterReadings readStatus() throws IOException {
        checkNotCleaningUp();
        if (!nativeActive) {
            SpotClient.raiseIo("QMX native Tune is not active.");
            return null;
        }
        String[] prefixes = {"MD", "TQ", "PC", "SW"};
        String status;
        try {
            status = nativeLink.sendAndReadUntil("MD;TQ;PC;SW;", 800, prefixes);
        } catch (RuntimeException | LinkageError error) {
            throw wrapError("native Tune telemetry", error);
        }
        RadioOperatingController state = RadioOperatingController.parseStatus(status);
        Double reflected = (Double) state.fourth;
        Double power = (Double) state.third;
        String coordinator = (String) state.first;
        // Accepted only when the mode field is empty, "3" or "8", the second field is TRUE, the
        // third is finite and at least 0.1, and the fourth is finite and at least 1.0. Example:
        // third 0.05 or fourth 0.9 fails.
        if ((!coordinator.isEmpty()
                && !"3".equals(coordinator)
                && !"8".equals(coordinator))
                || !Boolean.TRUE.equals((Boolean) state.second)
                || power == null || !Double.isFinite(power) || power < 0.1
                || reflected == null || !Double.isFinite(reflected) || reflected < 1.0) {
            String message = "QMX native Tune telemetry is invalid: " + state.describe();
            // Outside sweep mode the failure is reported through raiseIo; in mode 3 it is thrown
            // as a TuneException.
            if (mode != 3) {
                SpotClient.raiseIo(message);
                return null;
            }
            throw new TuneException(message);
        }
        // Returns the third, fourth and second values that passed the checks, plus the fifth field
        // as text.
        return new MeterReadings(
                (Double) state.third, null, (Double) state.fourth,
                (Boolean) state.second, null, null, (String) state.fifth);
    }

    /**
     * Called first by each public operation except getCapabilities, restoreState and exitNative;
     * once restoreState has started or finished they report an IO error.
     */
    public final void checkNotCleaningUp() {
        if (restoreResult != null || restoring) {
            SpotClient.raiseIo("QMX tune session cleanup has already started.");
        }
    }

    /**
     * Frequency changes go through the radio's verifyFrequency and are refused while native Tune
     * is active.
     */
    @Override
    public final SpotSupport setFrequency(long hz) throws IOException {
        checkNotCleaningUp();
        if (nativeActive) {
            SpotClient.raiseIo("QMX frequency cannot change while native Tune is active.");
            return null;
        }
        try {
            return ((QmxRadio) radio.collaborator).verifyFrequency(hz);
        } catch (RuntimeException | LinkageError e) {
            throw wrapError("frequency verification", e);
        }
    }

    /**
     * Writes MD0 after draining input, waits 120 ms, then tries verifyReceive up to three times
     * after 80, 160 and 320 ms, returning the first success. If all three fail the last failure
     * becomes the cause. nativeActive is left for the caller to clear.
     */
    public final SpotSupport exitNative() throws IOException {
        UsbCatPort nativeLink = this.nativeLink;
        try {
            nativeLink.drainInput();
            nativeLink.writeAscii("MD0;");
        } catch (RuntimeException | LinkageError error) {
            throw wrapError("native Tune exit", error);
        }
        pause(120L, "native Tune exit");
        IOException last = null;
        long[] delays = retryDelays;
        for (int i = 0; i < 3; i++) {
            pause(delays[i], "receive verification");
            try {
                try {
                    return ((QmxRadio) radio.collaborator).verifyReceive();
                } catch (RuntimeException | LinkageError failure) {
                    // Runtime failures are wrapped so the IOException catch below counts them as a
                    // failed attempt and the loop retries.
                    throw wrapError("receive verification", failure);
                }
            } catch (IOException failure) {
                last = failure;
            }
        }
        SpotClient.raiseIoCause("QMX did not verify receive after MD0.", last);
        return null;
    }

    /**
     * Without native Tune it only verifies receive; with it, it leaves Tune first and clears the
     * flag only if the exit returned normally.
     */
    @Override
    public final SpotSupport readFrequencyState() throws IOException {
        checkNotCleaningUp();
        if (!nativeActive) {
            try {
                return ((QmxRadio) radio.collaborator).verifyReceive();
            } catch (RuntimeException | LinkageError e) {
                throw wrapError("receive verification", e);
            }
        }
        SpotSupport receive = exitNative();
        nativeActive = false;
        return receive;
    }

    public final void pause(long ms, String phase) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            // Restores the interrupt flag before reporting, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            SpotClient.raiseIoCause(CodeUtils.concat("QMX ", phase, " was interrupted."), error);
        }
    }

    /**
     * The first completed call caches its report and later calls return it. A call arriving while
     * restoration is in progress gets an uncached report whose first four outcomes carry the
     * rejection.
     */
    @Override
    public final RadioStatusReport restoreState() {
        RuntimeServiceHub radio = this.radio;
        QmxRadio catRadio = (QmxRadio) radio.collaborator;
        RadioStatusReport restored = this.restoreResult;
        if (restored != null) return restored;
        if (restoring) {
            Outcome rejected = new Outcome(4, 8, "Reentrant QMX restoration was rejected.");
            return new RadioStatusReport(
                    rejected,
                    rejected,
                    rejected,
                    rejected,
                    new Outcome(2, 8, "QMX Tune %=50 intentionally retained"),
                    new Outcome(3, 8, "QMX has no automatic antenna tuner"));
        }
        this.restoring = true;
        try {
            String verificationError = "";
            String operatingModeError;
            // Each step runs even when an earlier one failed: MD0 exit, restoring originalState,
            // then reading the state back. Failures become text notes.
            if (nativeActive) {
                try {
                    exitNative();
                    operatingModeError = "";
                } catch (IOException | RuntimeException | LinkageError error) {
                    operatingModeError = describe(error);
                }
            } else {
                operatingModeError = "";
            }
            try {
                catRadio.restoreState(originalState);
            } catch (IOException | RuntimeException | LinkageError error) {
                verificationError = describe(error);
            }
            RadioStatus2 operatingMode;
            try {
                operatingMode = catRadio.readState(false);
            } catch (IOException | RuntimeException | LinkageError error) {
                // A readback failure is appended to any restore failure, so both reach the report.
                verificationError = joinNotes(verificationError, describe(error));
                operatingMode = null;
            }

            this.restoreResult = restored = buildRestoreResult(operatingMode, operatingModeError, verificationError);
            try {
                // An incomplete report removes radio.target from the radio's tuningBands; a
                // failure there is folded into the first note and the report is rebuilt.
                if (!restored.isComplete()) {
                    catRadio.tuningBands.remove((Band) radio.target);
                }
            } catch (RuntimeException | LinkageError error) {
                this.restoreResult = buildRestoreResult(operatingMode, joinNotes(operatingModeError, describe(error)), verificationError);
            }
            return this.restoreResult;
        } finally {
            // Both flags are cleared whatever happens, so later calls see either the cached report
            // or a fresh attempt.
            nativeActive = false;
            restoring = false;
        }
    }

    /**
     * Turns the readback and notes into six Outcomes: transmit gets code 1 only with no notes,
     * receive only when readback transmitting is FALSE, recall only when the readback frequency
     * equals the original. The mode outcome needs equal, non-empty detail texts, and the last two
     * outcomes are fixed.
     */
    public final RadioStatusReport buildRestoreResult(
            RadioStatus2 operatingMode,
            String powerError,
            String verificationError) {
        String transmitError = joinNotes(powerError, verificationError);
        Outcome transmit = transmitError.isEmpty()
                ? new Outcome(1, 8, "native Tune stopped")
                : new Outcome(4, 8, transmitError);

        // Boolean.FALSE.equals makes a null transmitting value count as unverified.
        Outcome receive = operatingMode != null && Boolean.FALSE.equals(operatingMode.transmitting)
                ? new Outcome(1, 8, "verified")
                : new Outcome(4, 8, verificationError.isEmpty()
                        ? "RX readback unavailable" : verificationError);

        RadioStatus2 original = originalState;
        Long frequency = operatingMode != null ? operatingMode.frequency : null;
        Long restoredFrequency = original.frequency;
        // Example: original 14074000 and readback 14074000 give "14074000 Hz"; a null readback
        // gives the verification note, or "original frequency not verified" when there is none.
        Outcome recall = frequency != null
                && restoredFrequency != null
                && frequency.equals(restoredFrequency)
                ? new Outcome(1, 8, String.valueOf(frequency) + " Hz")
                : new Outcome(4, 8, verificationError.isEmpty()
                        ? "original frequency not verified" : verificationError);

        Outcome operatingModeRestore = operatingMode != null && !original.getDetailText().isEmpty() && original.getDetailText().equals(operatingMode.getDetailText())
                        ? new Outcome(1, 8, "MD" + operatingMode.getDetailText())
                        : new Outcome(4, 8, verificationError.isEmpty()
                        ? "original mode not verified" : verificationError);

        Outcome sweep = new Outcome(
                2, 8, "QMX Tune %=50 intentionally retained");

        Outcome power = new Outcome(
                3, 8, "QMX has no automatic antenna tuner");

        return new RadioStatusReport(
                transmit, receive, recall, operatingModeRestore, sweep, power);
    }

    /**
     * Example: ("", "b") gives "b"; ("a", "b") joins both parts with "; " between them.
     */
    public static String joinNotes(String left, String right) {
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        return CodeUtils.concat(left, "; ", right);
    }

    /**
     * Example: an IOException with message " timeout " gives "IOException: timeout"; a null or
     * blank message gives only the class name.
     */
    public static String describe(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName()
                + (message == null || message.trim().isEmpty()
                ? "" : ": " + message.trim());
    }

    /**
     * The message names only the cause's class, such as "QMX native Tune entry failed:
     * IllegalStateException"; the cause itself keeps the details.
     */
    public static IOException wrapError(String operation, Throwable error) {
        return new IOException(CodeUtils.startBuilderThree("QMX ", operation, " failed: ")
                .append(error.getClass().getSimpleName()).toString(), error);
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
