/*
 * Carries the radio's built-in tuner through one automatic Tune cycle. readRadioName sends the
 * start command, then polls with growing waits until the tuner reports transmit. readStatus
 * follows the cycle and notes when the tuner drops back while keeping a match. readFrequencyState
 * and restoreState both run the cleanup command through createCleanupFuture. restoreState runs
 * once: it sets the tuner to the retained or original state, returns to the saved frequency, reads
 * the radio back and caches a report; after that, the other calls fail through assertNotStarted.
 */
package unnamed;

import java.io.IOException;

/**
 * Owns one Icom built-in ATU Tune transaction and restores the original tuner
 * state, frequency and mode afterwards. It adds no members to the session contract of
 * RadioSession4, the base that every Tune session implements.
 */
public final class TuneSession implements RadioSession4 {
  /**
   * Four waits of 1000 ms in total between the checks for the tuner's transmit state.
   */
  public static final long[] retryDelaysMs = new long[] {100L, 150L, 250L, 500L};

  public final RigModel device;
  public final TuneRestriction reporter;
  public final RadioPort radioLink;
  public final SpotClient logger;
  public final RadioStatus2 originalState;
  public final int originalTunerState;
  public boolean tuneStarted;
  public boolean transmitVerified;
  /**
   * Set once readStatus sees the tuner leave transmit after a verified start; frequency changes
   * are allowed again from then on.
   */
  public boolean bypassed;
  /**
   * True when the tuner came back in state 1; restore then wants the tuner on, whatever the
   * original state.
   */
  public boolean retainMatch;
  public boolean restoreInProgress;
  public RadioStatusReport restoreResult;

  public TuneSession(RigModel device, RadioPort radioLink,
      SpotClient logger, int clockId, TuneRestriction reporter,
      RadioStatus2 originalState, int originalTunerState) {
    if (device == null || logger == null || clockId == 0) {
      ArgumentChecks.fail(
          "Icom built-in Tune session dependencies are required.");
      throw null;
    }
    if (originalTunerState < 0 || originalTunerState > 1) {
      ArgumentChecks.fail(
          "Original Icom tuner state must be on or bypassed.");
      throw null;
    }
    this.device = device;
    this.reporter = reporter;
    this.radioLink = radioLink;
    this.logger = logger;
    this.originalState = originalState;
    this.originalTunerState = originalTunerState;
  }

  @Override
  public TuneRestriction getCapabilities() {
    return reporter;
  }

  @Override
  public int getTunerType() {
    return 2;
  }

  @Override
  public SpotSupport readFrequencyState() {
    assertNotStarted();
    return createCleanupFuture();
  }

  @Override
  public SpotSupport setFrequency(long terminalId)
      throws IOException {
    assertNotStarted();
    // Frequency is locked from the start of Tune until the tuner is seen back in bypass; before
    // Tune starts it may change.
    if (tuneStarted && !bypassed) {
      SpotClient.raiseIo(
          device.label.concat(" frequency cannot change during automatic Tune."));
      return null;
    }
    return radioLink.seekTo(terminalId);
  }

  @Override
  public MeterReadings readStatus() throws IOException {
    assertNotStarted();
    if (!tuneStarted) {
      SpotClient.raiseIo(
          device.label.concat(" automatic Tune has not started."));
      return null;
    }
    IndexedItem first = readTransmitState();
    MeterReadings status = first.item;
    Boolean transmit = status.transmitting;
    // State 2 with TRUE verifies transmit. State 2 with FALSE fails because the tuner is still
    // busy in receive. After verification, any other state with FALSE marks bypass, where 1 keeps
    // the match and anything else fails. All other combinations return the readings unchanged.
    if (first.count == 2 && Boolean.TRUE.equals(transmit)) {
      transmitVerified = true;
      return status;
    }
    if (first.count == 2 && Boolean.FALSE.equals(transmit)) {
      SpotClient.raiseIo(device.label.concat(" built-in ATU still reports "
          + "tuning after the radio returned to receive."));
      return null;
    }
    if (transmitVerified
        && (first.count != 2)
        && Boolean.FALSE.equals(transmit)) {
      bypassed = true;
      retainMatch = first.count == 1;
      if (!retainMatch) {
        SpotClient.raiseIo(device.label.concat(" built-in ATU returned to "
            + "bypass without retaining a match."));
        return null;
      }
    }
    return status;
  }

  @Override
  public RadioStatusReport restoreState() {
    String cleanupError = "";
    String tunerReadError = "";
    String frequencyError = "";
    boolean startedRestore = false;
    try {
      if (restoreResult != null) return restoreResult;
      // A reentrant call gets a failed report whose power slot still carries the unchanged-power
      // note, and nothing is cached.
      if (restoreInProgress) {
        Outcome failed = failure(
            "Reentrant Icom built-in Tune restoration was rejected.");
        return new RadioStatusReport(
            failed, failed, failed, failed,
            new Outcome(2, 8,
                "operator transmit-power setting unchanged"), failed);
      }
      restoreInProgress = true;
      // Only the call that set restoreInProgress clears it in finally; a rejected reentrant call
      // leaves the outer restore's flag alone.
      startedRestore = true;
      RadioPort command = radioLink;
      try {
        // A failing cleanup is recorded and the tuner, frequency and readback steps still run.
        createCleanupFuture();
      } catch (RuntimeException | LinkageError e) {
        cleanupError = describeError(e);
      }
      // When a match was retained, 1 is wanted even if the original state was 0.
      int wantedTuner = retainMatch ? 1 : originalTunerState;
      RadioStatus2 status = null;
      Integer tuner = null;
      try {
        int current = command.getCount();
        if (current != wantedTuner) {
          tuner = command.computeCode(wantedTuner == 1);
        } else tuner = current;
      } catch (Exception | LinkageError e) {
        tunerReadError = describeError(e);
      }
      Long originalFrequency = originalState.frequency;
      if (originalFrequency != null) {
        try {
          command.seekTo(originalFrequency);
        } catch (IOException | RuntimeException | LinkageError e) {
          frequencyError = describeError(e);
        }
      } else frequencyError = "Original frequency was unavailable.";
      try {
        status = command.getState();
      } catch (Exception | LinkageError e) {
        String statusError = describeError(e);
        // Joins both errors with "; " so a failed seek and a failed readback both appear in the
        // frequency outcome.
        frequencyError = frequencyError.isEmpty() ? statusError
            : statusError.isEmpty() ? frequencyError
            : frequencyError + "; " + statusError;
      }
      return restoreResult = buildRestoreResult(status, tuner,
          cleanupError, tunerReadError, frequencyError);
    } finally {
      if (startedRestore) restoreInProgress = false;
    }
  }

  public RadioStatusReport buildRestoreResult(RadioStatus2 status, Integer tuner,
      String cleanupError, String tunerReadError, String frequencyError) {
    boolean rxReadback = status != null && Boolean.FALSE.equals(status.transmitting);
    boolean frequencyVerified = status != null
        && status.frequency != null
        && status.frequency.equals(originalState.frequency);
    boolean modeVerified = status != null
        && originalState.getDetailText()
            .equals(status.getDetailText());
    int wantedTuner = retainMatch ? 1 : originalTunerState;
    boolean tunerVerified = tuner != null && tuner == wantedTuner;
    Outcome atu;
    if (cleanupError.isEmpty()) {
      // retainMatch is checked before tuneStarted, so a retained match reports the completed cycle
      // rather than just a stopped transmit.
      String confirmation = retainMatch ? "built-in ATU cycle completed"
          : tuneStarted ? "built-in ATU transmit stopped"
          : "built-in ATU was not started";
      atu = new Outcome(1, 8, confirmation);
    } else atu = failure(cleanupError);
    Outcome wanted;
    if (tunerVerified) {
      // A retained match and a restored original state are reported with different codes, 2 and 1.
      int truth = retainMatch ? 2 : 1;
      wanted = new Outcome(truth, 8,
          retainMatch ? "new built-in ATU match retained"
          : "original tuner " + (originalTunerState == 1 ? "on" : "bypass")
              + " state verified");
    } else wanted = failure(tunerReadError.isEmpty()
        ? "required tuner state was not verified"
        : tunerReadError);
    Outcome rx = rxReadback
        ? new Outcome(1, 8, "verified")
        : failure(
            cleanupError.isEmpty() ? "RX readback unavailable"
            : cleanupError);
    Outcome frequency = frequencyVerified
        ? new Outcome(1, 8,
            status.frequency + " Hz")
        : failure(frequencyError.isEmpty()
            ? "original frequency not verified" : frequencyError);
    Outcome mode = modeVerified
        ? new Outcome(1, 8,
            status.getDetailText())
        : failure("original mode not verified");
    // Power is never set by this session, so this outcome is the same fixed note in every report.
    Outcome power = new Outcome(2, 8,
        "operator transmit-power setting unchanged");
    return new RadioStatusReport(atu, rx, frequency, mode,
        power, wanted);
  }

  public SpotSupport createCleanupFuture() {
    // Runs the radio command through AdifParser with one task bound to the port, one bound to the
    // logger and the device label.
    return (SpotSupport) AdifParser.runRadioCommand(
        new TaskRunner2(13, radioLink),
        new TaskRunner2(14, logger),
        device.label);
  }

  public IndexedItem readTransmitState()
      throws IOException {
    RadioPort command = radioLink;
    // Reads the tuner state before the meter readings and pairs them. Readings without a transmit
    // flag fail.
    int count = command.getCount();
    MeterReadings status = command.readNext();
    if (status.transmitting != null) {
      return new IndexedItem(count, status);
    }
    SpotClient.raiseIo(device.label
        .concat(" automatic Tune transmit state was unavailable."));
    return null;
  }

  public void assertNotStarted() {
    // Fails once restore has begun or finished, so no radio command runs after cleanup.
    if (restoreResult != null || restoreInProgress) {
      SpotClient.raiseIo(device.label
          .concat(" built-in Tune cleanup has already started."));
    }
  }

  @Override
  public String readRadioName() throws IOException {
    assertNotStarted();
    if (!tuneStarted) {
      RadioPort command = radioLink;
      String protocol = command.readRadioName();
      // Set as soon as the start command returns, before verification, so a later failure still
      // lets restore and frequency checks know Tune began.
      tuneStarted = true;
      for (long delay : retryDelaysMs) {
        try {
          logger.pauseFor(delay);
        } catch (InterruptedException e) {
          // Restores the interrupt flag before raising, so callers up the stack still see the
          // interruption.
          Thread.currentThread().interrupt();
          SpotClient.raiseIoCause(device.label
              .concat(" automatic Tune entry was interrupted."), e);
          return null;
        }
        IndexedItem observed = readTransmitState();
        // Returns on the first check that sees state 2 with TRUE transmit. A success on the third
        // check has waited 100+150+250 = 500 ms.
        if (observed.count == 2
            && Boolean.TRUE.equals(observed.item.transmitting)) {
          transmitVerified = true;
          return CodeUtils.appendTwo(CodeUtils.buildTwo(protocol, "; "), device.label,
              " built-in ATU transmit verified");
        }
      }
      // Reached after all four checks missed the transmit state; tuneStarted stays true for
      // restore.
      SpotClient.raiseIo(device.label
          .concat(" accepted automatic Tune but did not enter its tuner "
              + "transmit state."));
      return null;
    }
    SpotClient.raiseIo(device.label
        .concat(" automatic Tune is already active."));
    return null;
  }

  public static String describeError(Throwable e) {
    String message = e.getMessage();
    return e.getClass().getSimpleName()
        + (message == null || message.trim().isEmpty()
            ? ""
            : ": " + message.trim());
  }

  public static Outcome failure(String detail) {
    return new Outcome(4, 8, detail);
  }
}
