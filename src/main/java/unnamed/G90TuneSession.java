/*
 * Drives one automatic tune of the radio's built-in antenna tuner and then puts the radio back.
 * readRadioName enables the tuner, sends the tune command and polls until transmit is seen.
 * readStatus tracks the start and end of the transmit burst, and onTuneComplete is accepted only
 * after that end. restoreState runs the restoration steps once, caches the report that
 * buildRestoreResult assembles, and from then on the radio-touching calls fail through
 * assertSessionActive.
 */
package unnamed;

import java.io.IOException;

/** Antenna-tuner session for a Xiegu G90. */
public final class G90TuneSession implements RadioSession4 {
    /**
     * Waits between transmit checks after the tune command, 1000 ms in total before readRadioName
     * gives up.
     */
    public static final long[] RETRY_DELAYS_MS =
            new long[] { 100L, 150L, 250L, 500L };

    public final XieguG90Radio radio;
    public final RemoteDataLoader logger;
    public final TuneRestriction capabilities;
    /**
     * State captured before tuning. Its frequency is written back on restore, and its frequency
     * and mode text are compared against the readback.
     */
    public final RadioStatus2 originalState;
    /**
     * Tuner state restored when no completed tune was observed; the constructor accepts only 0 or
     * 1, shown as "bypass" and "on" in the report.
     */
    public final int originalTunerState;
    /**
     * Set as soon as the tune command is sent. From then until transmitObserved, setFrequency
     * refuses and readRadioName refuses a second start.
     */
    public boolean autoTuneStarted;
    public boolean transmitSeen;
    /**
     * Set by readStatus when the radio reports not transmitting after a transmitting reading,
     * meaning the tune burst ended. onTuneComplete requires it.
     */
    public boolean transmitObserved;
    /**
     * When set, restoration keeps the tuner enabled (1) so the new match is retained, instead of
     * returning to originalTunerState.
     */
    public boolean completionObserved;
    /**
     * Once non-null, restoreState returns this same report and every session check fails.
     */
    public RadioStatusReport restoreResult;
    /**
     * True only while restoreState is running, so a nested restoreState call gets a failure report
     * instead of restoring twice.
     */
    public boolean cleaning;

    public G90TuneSession(
            XieguG90Radio radio,
            RemoteDataLoader logger,
            int scopeVersion,
            TuneRestriction capabilities,
            RadioStatus2 originalState,
            int originalTunerState) {
        // A zero scopeVersion is rejected. The value is not stored.
        if (scopeVersion == 0) {
            RemoteDataLoader.throwIllegalMessage(
                    "G90 Tune session dependencies are required.");
        }
        if (originalTunerState < 0 || originalTunerState > 1) {
            RemoteDataLoader.throwIllegalMessage(
                    "Original G90 tuner state must be on or bypassed.");
        }
        this.radio = radio;
        this.logger = logger;
        this.capabilities = capabilities;
        this.originalState = originalState;
        this.originalTunerState = originalTunerState;
    }

    @Override
    public int getTunerType() {
        return 2;
    }

    @Override
    public TuneRestriction getCapabilities() {
        return capabilities;
    }

    /**
     * Example: an IOException with message " timeout " gives "IOException: timeout"; a null or
     * blank message gives just "IOException".
     */
    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        String qualifiedMessage =
                message == null || message.trim().isEmpty()
                        ? ""
                        : ": " + message.trim();
        return throwable.getClass().getSimpleName() + qualifiedMessage;
    }

    @Override
    public MeterReadings readStatus() {
        assertSessionActive();
        if (!autoTuneStarted) {
            SpotClient.raiseIo("G90 automatic Tune has not started.");
            return null;
        }
        MeterReadings readings = radio.radio.readRadioSnapshot();
        Boolean transmitting = readings.transmitting;
        if (transmitting == null) {
            SpotClient.raiseIo("G90 automatic Tune transmit state was unavailable.");
            return null;
        }
        // TRUE marks transmitSeen, and FALSE after an earlier TRUE marks the burst finished. FALSE
        // before any TRUE changes nothing, so a slow start is not mistaken for completion.
        if (transmitting.equals(Boolean.TRUE)) {
            transmitSeen = true;
        } else if (transmitSeen) {
            transmitObserved = true;
        }
        return readings;
    }

    @Override
    public void onTuneComplete() {
        assertSessionActive();
        // Completion reported before the transmit burst was seen to end is refused, and
        // completionObserved stays false.
        if (!transmitObserved) {
            SpotClient.raiseIo("G90 automatic Tune completion has not been observed.");
            return;
        }
        completionObserved = true;
    }

    @Override
    public SpotSupport setFrequency(long frequencyHz) throws IOException {
        assertSessionActive();
        // Frequency changes are allowed before the tune starts and after transmit has ended, but
        // not in between.
        if (autoTuneStarted && !transmitObserved) {
            SpotClient.raiseIo(
                    "G90 frequency cannot change during automatic Tune.");
            return null;
        }
        return radio.seekTo(frequencyHz);
    }

    @Override
    public SpotSupport readFrequencyState() {
        assertSessionActive();
        XieguG90Radio localRadio = radio;
        // Runs the same TaskRunner2 command that restoreState issues first, and casts its result
        // to SpotSupport.
        return (SpotSupport) AdifParser.runRadioCommand(
                new TaskRunner2(12, localRadio),
                new SpotClient(25, logger),
                "Xiegu G90");
    }

    /** Fails once restoration has started or finished. */
    public void assertSessionActive() {
        if (restoreResult == null && !cleaning) {
            return;
        }
        SpotClient.raiseIo("G90 Tune session cleanup has already started.");
    }

    @Override
    public String readRadioName() {
        // Despite its name, this method starts the automatic tune and returns a confirmation text.
        XieguG90Radio2 device = radio.radio;
        assertSessionActive();
        if (autoTuneStarted) {
            SpotClient.raiseIo("G90 automatic Tune is already active.");
            return null;
        }
        // The tuner must read back as enabled (1) before the command is sent. Otherwise nothing is
        // sent and autoTuneStarted stays false.
        if (device.setTunerEnabled(true) != 1) {
            SpotClient.raiseIo("G90 did not verify its antenna tuner enabled.");
            return null;
        }
        // autoTuneStarted is set right after the send, so even when the later transmit check fails
        // the session counts as started.
        device.codec.sendNoReply(28, 1, 2);
        autoTuneStarted = true;
        // Sleeps, then checks transmit. The first TRUE returns success, a null state aborts at
        // once, and FALSE moves on to the next delay.
        for (int retry = 0; retry < RETRY_DELAYS_MS.length; retry++) {
            long delay = RETRY_DELAYS_MS[retry];
            try {
                Thread.sleep(delay);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before failing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                SpotClient.raiseIoCause(
                        "G90 automatic Tune entry was interrupted.",
                        exception);
                return null;
            }
            Boolean transmitting = device.readRadioSnapshot().transmitting;
            if (transmitting == null) {
                SpotClient.raiseIo(
                        "G90 automatic Tune transmit state was unavailable.");
                return null;
            }
            if (transmitting.equals(Boolean.TRUE)) {
                transmitSeen = true;
                return "G90 built-in ATU command accepted; "
                        + "G90 ATU transmit state verified";
            }
        }
        // Reached after all four checks came back FALSE.
        SpotClient.raiseIo(
                "G90 accepted automatic Tune but did not enter transmit.");
        return null;
    }

    @Override
    public int getModelId() {
        return 2;
    }

    /** Lets IOException thrown undeclared by the radio calls be caught. */
    private static void mayThrowIoException() throws IOException {
    }

    @Override
    public RadioStatusReport restoreState() {
        XieguG90Radio localRadio = radio;
        XieguG90Radio2 device = localRadio.radio;
        // A second call returns the cached report without touching the radio again.
        if (this.restoreResult != null) {
            return this.restoreResult;
        }
        // Nested call during restoration: it returns a failure report that is not cached, and the
        // outer call carries on and clears cleaning in its finally.
        if (this.cleaning) {
            Outcome failure =
                    new Outcome(
                            4, 8, "Reentrant G90 Tune restoration was rejected.");
            Outcome power =
                    new Outcome(
                            2, 8,
                            "operator transmit-power setting unchanged");
            Outcome atuState =
                    new Outcome(
                            4, 8,
                            "built-in ATU state not verified during failed cleanup");
            return new RadioStatusReport(
                    failure, failure, failure, failure, power, atuState);
        }
        // Set before the try so session calls fail while restoration runs. The finally clears it,
        // and restoreResult keeps the session closed after a normal return.
        this.cleaning = true;
        try {
        String transmitFailure = "";
        // Each step has its own try, so a failure is kept as text and the later steps still run.
        try {
            mayThrowIoException();
            TaskRunner2 transmitTask =
                    new TaskRunner2(12, localRadio);
            SpotClient transmitClient =
                    new SpotClient(25, logger);
            AdifParser.runRadioCommand(
                    transmitTask, transmitClient, "Xiegu G90");
        } catch (IOException | RuntimeException | LinkageError exception) {
            transmitFailure = describeError(exception);
        }
        String frequencyFailure = "";
        // Without a recorded original frequency nothing is written, and the item is reported as a
        // failure.
        Long frequency = originalState.frequency;
        if (frequency != null) {
            try {
                device.setFrequency(frequency);
            } catch (Exception | LinkageError exception) {
                frequencyFailure = describeError(exception);
            }
        } else {
            frequencyFailure = "Original frequency was unavailable.";
        }
        // Example: a completed tune gives 1 even when the original was 0 (bypass); otherwise the
        // original state is expected.
        int expectedTunerState =
                completionObserved
                        ? 1
                        : originalTunerState;
        Integer restoredTunerState = null;
        String tunerFailure = "";
        try {
            mayThrowIoException();
            int currentState = device.getTunerState();
            // The tuner is written only when the current state differs. Either way, the resulting
            // value is what buildRestoreResult checks.
            restoredTunerState = currentState == expectedTunerState
                    ? currentState
                    : device.setTunerEnabled(
                            expectedTunerState == 1);
        } catch (IOException | RuntimeException | LinkageError exception) {
            tunerFailure = describeError(exception);
        }
        RadioStatus2 readback = null;
        try {
            mayThrowIoException();
            readback = device.readState(false);
        } catch (IOException | RuntimeException | LinkageError exception) {
            String chainFailure = describeError(exception);
            // A readback failure is added to the frequency failure: "A" plus "IOException: x"
            // becomes "A; IOException: x", and the separator is left out when either side is
            // empty.
            frequencyFailure = frequencyFailure.isEmpty()
                    ? chainFailure
                    : chainFailure.isEmpty()
                            ? frequencyFailure
                            : new StringBuilder(frequencyFailure)
                                    .append("; ")
                                    .append(chainFailure).toString();
        }
        RadioStatusReport result =
                this.buildRestoreResult(
                        readback,
                        restoredTunerState,
                        transmitFailure,
                        frequencyFailure,
                        tunerFailure);
         // Cached only after every step has run, so later calls return this report.
         this.restoreResult = result;
        return result;
        } finally {
            this.cleaning = false;
        }
    }

    /**
     * Turns the readback and the failure texts into six outcomes: transmit action, transmit
     * readback, frequency, mode, power and tuner. Verified items get code 1 and unverified ones
     * code 4. The fixed power item gets 2, and so does a verified retained tune match.
     */
    public RadioStatusReport buildRestoreResult(
            RadioStatus2 readback,
            Integer restoredTune,
            String transmitFailure,
            String frequencyFailure,
            String tunerFailure) {
        // A null transmit state in the readback counts as unverified, not as stopped.
        boolean transmitVerified =
                readback != null
                        && Boolean.FALSE.equals(readback.transmitting);
        boolean frequencyVerified =
                readback != null
                        && readback.frequency != null
                        && readback.frequency
                                .equals(originalState.frequency);
        boolean modeVerified =
                readback != null
                        && originalState.getDetailText()
                                .equals(readback.getDetailText());
        // Same expected tuner state that restoreState used when deciding whether to write the
        // tuner.
        int expectedTuneState =
                completionObserved
                        ? 1
                        : originalTunerState;
        boolean tuneVerified =
                restoredTune != null
                        && restoredTune == expectedTuneState;
        boolean nonNullRestoredTune = restoredTune != null;
        // The base text follows progress: burst ended, tune started only, or never started. Any
        // transmitFailure replaces it with a code 4 entry carrying that text.
        Outcome transmit =
                new Outcome(
                        1, 8, transmitObserved
                                ? "ATU cycle completed"
                                : autoTuneStarted
                                        ? "ATU transmit stopped"
                                        : "ATU was not started");
        if (!transmitFailure.isEmpty()) {
            transmit = new Outcome(4, 8, transmitFailure);
        }
        Outcome transmitReadback;
        if (transmitVerified) {
            transmitReadback = new Outcome(1, 8, "verified");
        } else {
            // When the readback is missing or shows transmitting, the command failure text is
            // reused if there is one; otherwise a generic reason is given.
            String readbackReason = transmitFailure.isEmpty() ? "RX readback unavailable" : transmitFailure;
            transmitReadback = new Outcome(4, 8, readbackReason);
        }
        Outcome frequency;
        if (frequencyVerified) {
            String restoredFrequencyReceipt = Long.toString(readback.frequency) + " Hz";
            frequency = new Outcome(1, 8, restoredFrequencyReceipt);
        } else {
            String frequencyReason = frequencyFailure.isEmpty()
                    ? "original frequency not verified" : frequencyFailure;
            frequency = new Outcome(4, 8, frequencyReason);
        }
        Outcome mode = modeVerified
                ? new Outcome(1, 8, readback.getDetailText())
                : new Outcome(4, 8, "original mode not verified");
        // Reported with code 2 whatever the inputs are, matching the reentrant-failure report.
        Outcome power =
                new Outcome(
                        2, 8,
                        "operator transmit-power setting unchanged");
        // Same as tuneVerified, which already requires a non-null value.
        boolean atuVerified = nonNullRestoredTune && tuneVerified;
        Outcome atuState;
            // Example: with no completion and originalTunerState 0, the text is "original built-in
            // ATU bypass state restored".
            String atuReceipt = completionObserved
                    ? "new built-in ATU match retained"
                    : CodeUtils.appendTwo(
                    new StringBuilder("original built-in ATU "),
                    originalTunerState == 1
                            ? "on"
                            : "bypass",
                    " state restored")
                    .toString();
        Outcome requirement;
        // A verified retained match gets code 2 and a verified original restore gets code 1.
        if (atuVerified) {
            requirement = completionObserved
                    ? new Outcome(2, 8, atuReceipt)
                    : new Outcome(1, 8, atuReceipt);
        } else {
            // Without a verified state, the tuner exception text is shown if one was caught.
            String atuReason = tunerFailure.isEmpty()
                    ? "required tuner state not verified"
                    : tunerFailure;
            requirement = new Outcome(4, 8, atuReason);
        }
        atuState = requirement;
        return new RadioStatusReport(
                transmit,
                transmitReadback,
                frequency,
                mode,
                power,
                atuState);
    }
}
