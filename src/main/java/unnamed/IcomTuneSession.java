/*
 * Runs a reduced-power Tune transmission on the radio port and then puts the radio back.
 * readRadioName checks that the tuner is bypassed, sets power to 26 and keys only if the port
 * confirms that level. readStatus demands a transmit confirmation, and readFrequencyState ends
 * transmit. restoreState runs once: each step is tried separately, the radio is read back, and a
 * six-outcome report is cached. Once cleanup has started or finished, every other call fails
 * through checkCleanupNotStarted.
 */
package unnamed;

import java.io.IOException;

public final class IcomTuneSession implements RadioSession4 {
   /**
    * The saved power level that restoreState writes back, kept within 0 to 255 by the constructor.
    */
   public final int rfPower;
   /**
    * 0 or 1 as the constructor enforces, with 1 reported as on. Null means tuner handling does not
    * apply, and the tuner outcome then carries tunerNote.
    */
   public final Integer originalTunerState;
   public final String tunerNote;
   public final RadioPort port;
   public final RigModel rig;
   public final RadioStatus2 status;
   public final TuneRestriction service;
   public final SweepProfile sweepProfile;
   /**
    * Set once by restoreState; later restore calls return it, and other calls fail.
    */
   public RadioStatusReport restoreReport;
   public boolean transmitting;
   /**
    * Guards restoreState against being entered again while it runs.
    */
   public boolean restoring;

   public IcomTuneSession(RigModel rig, RadioPort port, int sessionKind, TuneRestriction service, RadioStatus2 status, int rfPower, Integer originalTunerState, SweepProfile sweepProfile, String tunerNote) {
      if (rig == null || sessionKind == 0) {
         // raiseIllegalMessage always throws
         SpotClient.raiseIllegalMessage("Reduced-power Tune dependencies are required.");
         throw null;
      }
      if (rfPower < 0 || rfPower > 255) {
         SpotClient.raiseIllegalMessage("RF power levels must be between 0 and 255.");
         throw null;
      }
      if (originalTunerState != null && (originalTunerState.intValue() < 0 || originalTunerState.intValue() > 1)) {
         SpotClient.raiseIllegalMessage("Original tuner state must be on or bypassed.");
         throw null;
      }
      // Kind 3 must carry a sweep profile and every other kind must not; a zero kind is rejected
      // above.
      if ((sessionKind == 3) != (sweepProfile != null)) {
         SpotClient.raiseIllegalMessage("Only an SWR sweep session may have a sweep profile.");
         throw null;
      }
      this.rig = rig;
      this.port = port;
      this.service = service;
      this.status = status;
      this.rfPower = rfPower;
      this.originalTunerState = originalTunerState;
      this.sweepProfile = sweepProfile;
      this.tunerNote = tunerNote.trim().isEmpty() ? "antenna tuner state not applicable" : tunerNote.trim();
   }

   @Override
   public final TuneRestriction getCapabilities() {
      return this.service;
   }

   @Override
   public final MeterReadings readStatus() throws IOException {
      this.checkCleanupNotStarted();
      if (this.transmitting) {
         MeterReadings readings = this.port.readNext();
         // Only an explicit TRUE transmit flag passes; FALSE or null fails the call.
         if (Boolean.TRUE.equals(readings.transmitting)) {
            return readings;
         }
         Failures.fail(this.rig.label.concat(" Tune transmit state was not verified."));
         return null;
      }
      Failures.fail("Tune transmit is not active.");
      return null;
   }

   @Override
   public final SpotSupport setFrequency(long frequency) throws IOException {
      this.checkCleanupNotStarted();
      if (!this.transmitting) {
         // Frequency may change only while not transmitting, and only after the tuner is confirmed
         // bypassed.
         this.verifyTunerBypass();
         return this.port.seekTo(frequency);
      }
      Failures.fail("Tune frequency cannot change during TX.");
      return null;
   }

   @Override
   public final SweepProfile getSwrSweepProfile() {
      this.checkCleanupNotStarted();
      SweepProfile profile = this.sweepProfile;
      if (profile != null) {
         return profile;
      }
      Failures.fail("This session has no verified SWR sweep profile.");
      return null;
   }

   @Override
   public final SpotSupport readFrequencyState() throws IOException {
      this.checkCleanupNotStarted();
      SpotSupport state = this.port.readFrequencyState();
      // The flag clears only after the port call returns, so a failing stop leaves transmitting
      // set.
      this.transmitting = false;
      return state;
   }

   @Override
   public final String readRadioName() throws IOException {
      this.checkCleanupNotStarted();
      if (!this.transmitting) {
         this.verifyTunerBypass();
         RadioPort port = this.port;
         int power = port.setPower(26);
         // setPower's return must equal 26. Otherwise the call fails before the name is read, and
         // transmitting stays false.
         if (power == 26) {
            String name = port.readRadioName();
            this.transmitting = true;
            return CodeUtils.appendTwo(new StringBuilder(this.rig.label), " Tune RF power 26/255; ", name);
         }
         Failures.fail(this.rig.label.concat(" did not verify reduced Tune power."));
         return null;
      }
      Failures.fail("Tune transmit is already active.");
      return null;
   }

   @Override
   public final RadioStatusReport restoreState() {
      String tunerError = "";
      RadioPort port = this.port;
      RadioStatusReport report = this.restoreReport;
      if (report != null) {
         return report;
      }
      Integer originalTunerState = this.originalTunerState;
      // A call that arrives while restore is running gets an all-error report and caches nothing.
      // The tuner slot still shows tunerNote when there is no original tuner state.
      if (this.restoring) {
         Outcome rejected = errorStatus("Reentrant Tune restoration was rejected.");
         Outcome tunerStatus = originalTunerState == null ? new Outcome(3, 8, this.tunerNote) : rejected;
         return new RadioStatusReport(rejected, rejected, rejected, rejected, rejected, tunerStatus);
      }

      this.restoring = true;
      try {
         String carrierError;
         // Each step catches its own failure and records it as text, so a failed carrier stop does
         // not skip restoring power, frequency or tuner.
         try {
            port.readFrequencyState();
            this.transmitting = false;
            carrierError = "";
         } catch (IOException | RuntimeException | LinkageError e) {
            carrierError = describeError(e);
         }

         String powerError;
         try {
            port.setPower(this.rfPower);
            powerError = "";
         } catch (IOException | RuntimeException | LinkageError e) {
            powerError = describeError(e);
         }

         String frequencyError;
         Long frequency = this.status.frequency;
         if (frequency != null) {
            try {
               port.seekTo(frequency);
               frequencyError = "";
            } catch (IOException | RuntimeException | LinkageError e) {
               frequencyError = describeError(e);
            }
         } else {
            frequencyError = "Original frequency was unavailable.";
         }

         Integer tunerState = null;
         if (originalTunerState != null) {
            try {
               int current = port.getCount();
               // The tuner is switched only when its current state differs from the saved one. The
               // value the switch returns becomes the state checked in the report.
               tunerState = current != originalTunerState.intValue()
                       ? port.computeCode(originalTunerState.intValue() == 1) : current;
               tunerError = "";
            } catch (RuntimeException | LinkageError e) {
               tunerError = describeError(e);
            }
         }

         RadioStatus2 readback = null;
         try {
            readback = port.getState();
         } catch (RuntimeException | LinkageError e) {
            String readbackError = describeError(e);
            // A readback failure is folded into the frequency error. A failed seek E1 plus a
            // failed readback E2 reads "E1; E2".
            if (frequencyError.isEmpty()) {
               frequencyError = readbackError;
            } else if (!readbackError.isEmpty()) {
               frequencyError = frequencyError + "; " + readbackError;
            }
         }

         // Caching happens before finally runs, so the report is already stored when the guards
         // clear.
         RadioStatusReport result = this.restoreReport = this.buildRestoreReport(readback, tunerState, carrierError, powerError, frequencyError, tunerError);
         return result;
      } finally {
         // Runs even if a step throws, so restoring never stays set and transmitting ends false.
         this.transmitting = false;
         this.restoring = false;
      }
   }

   public final RadioStatusReport buildRestoreReport(RadioStatus2 readback, Integer tunerState, String carrierError, String powerError, String frequencyError, String tunerError) {
      // Outcomes are judged from the readback, not from whether commands returned. RX needs FALSE
      // transmit, frequency must equal the saved value and the mode text must match, and a null
      // readback fails all three.
      boolean receiveVerified = readback != null && Boolean.FALSE.equals(readback.transmitting);
      RadioStatus2 status = this.status;
      Long readbackFrequency;
      boolean frequencyVerified = readback != null && (readbackFrequency = readback.frequency) != null && readbackFrequency.equals(status.frequency);
      boolean modeVerified = readback != null && status.getDetailText().equals(readback.getDetailText());

      Integer originalTunerState = this.originalTunerState;
      Outcome tunerStatus;
      if (originalTunerState == null) {
         tunerStatus = new Outcome(3, 8, this.tunerNote);
      } else if (tunerState != null && tunerState.equals(originalTunerState)) {
         tunerStatus = okStatus("original tuner " + (originalTunerState.intValue() == 1 ? "on" : "bypass") + " state verified");
      } else {
         tunerStatus = errorStatus(tunerError.isEmpty() ? "original tuner state not verified" : tunerError);
      }

      // Outcome order: carrier, RX, frequency, mode, power, tuner.
      return new RadioStatusReport(
              carrierError.isEmpty() ? okStatus("carrier stopped") : errorStatus(carrierError),
              receiveVerified ? okStatus("verified") : errorStatus(carrierError.isEmpty() ? "RX readback unavailable" : carrierError),
              frequencyVerified ? okStatus(readback.frequency + " Hz") : errorStatus(frequencyError.isEmpty() ? "original frequency not verified" : frequencyError),
              modeVerified ? okStatus(readback.getDetailText()) : errorStatus("original mode not verified"),
              powerError.isEmpty() ? okStatus(this.rfPower + "/255") : errorStatus(powerError),
              tunerStatus);
   }

   public final void verifyTunerBypass() {
      if (this.originalTunerState != null) {
         RadioPort port = this.port;
         int state = port.getCount();
         // State 2 means the tuner is already tuning and fails at once. Any other nonzero state is
         // switched to bypass, and the returned state must be 0.
         if (state == 2) {
            Failures.fail(this.rig.label.concat(" antenna tuner is already tuning."));
            return;
         }

         if ((state != 0 ? port.computeCode(false) : state) != 0) {
            Failures.fail(this.rig.label.concat(" did not verify antenna tuner bypass."));
            return;
         }
      }
   }

   public final void checkCleanupNotStarted() {
      // Passes only before any restore began; a running or finished restore makes every guarded
      // call fail.
      if (this.restoreReport == null && !this.restoring) {
         return;
      }
      Failures.fail("Icom Tune session cleanup has already started.");
   }

   public static Outcome errorStatus(String text) {
      return new Outcome(4, 8, text);
   }

   public static Outcome okStatus(String text) {
      return new Outcome(1, 8, text);
   }

   /**
    * An exception with message " timed out " gives "IOException: timed out"; a null or blank
    * message gives just the class name.
    */
   public static String describeError(Throwable error) {
      String message = error.getMessage();
      return error.getClass().getSimpleName()
              .concat(message != null && !message.trim().isEmpty() ? ": " + message.trim() : "");
   }
}
