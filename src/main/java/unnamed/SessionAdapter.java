/*
 * One adapter class stands in for many callback roles. Each method casts the shared target to the
 * type it needs: a QSO queue manager, a radio session, an activity binding, a transmit bridge, a
 * logbook manager, a SQL database, a lock or a key set. A method called on an adapter whose target
 * is of another type fails on its cast. The queue methods lock the manager's monitor, change
 * entries and transmissions, bump its revision and mostly push state with syncRemote. The SWR
 * sweep path runs from runSweep to measurePoint. From there it goes to sleepChecked and
 * checkDeadlines, which re-check cancellation and both deadlines around every step. Checked
 * exceptions leave the undeclared methods through sneakyThrow.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallReceiver;

import app.belleto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Implements three callback interfaces. Which of them is meaningful for a given instance depends
 * on what the constructor stored in target.
 */
public final class SessionAdapter implements StatusCallback, RadioRegistry, SpotHandler {

   /**
    * The one reference most methods cast and dereference. It is set either by the kind constructor
    * (a fresh AtomicLong, ReentrantLock or LinkedHashSet) or by the Object constructor.
    */
   public Object target;
   // The target under the names each role reads it by; set once, from the constructor.
   public Object host;
   public Object poster;
   public Object binding;
   public Object delegate;
   // A value cell of its own, for the roles that keep a latest value here.
   public Object value;


   /**
    * Only target is set here; the alias fields stay null. Kind 25 gives an AtomicLong and kind 28
    * a ReentrantLock, which tryRunLocked needs. Every other kind gives the LinkedHashSet of seen
    * keys that dedupeSpots fills.
    */
   public SessionAdapter(int kind) {
      switch(kind) {
      case 25:
         this.target = new AtomicLong();
         return;
      case 28:
         this.target = new ReentrantLock();
         return;
      default:
         this.target = new LinkedHashSet();
      }
   }

   /**
    * Stores the same reference under all five names, so whichever field a caller reads, it sees
    * the one object.
    */
   public SessionAdapter(Object target) {
      this.target = target;
      this.host = target;
      this.poster = target;
      this.binding = target;
      this.delegate = target;
   }

   /**
    * Hands a status message to whatever the target is: a session host, a bridge or a binding
    * logs it there; any other target leaves it in the Android log.
    */
   public void logMessage(String message) {
      Object sink = this.target;
      if (sink instanceof SessionHost) {
         ((SessionHost) sink).log(message);
      } else if (sink instanceof MainActivityBridge) {
         ((MainActivityBridge) sink).logMessage(message);
      } else if (sink instanceof ActivityBinding) {
         ((ActivityBinding) sink).logMessage(message);
      } else {
         // Also reached when target is null, because instanceof is false for null.
         Log.i("BelleTo", message);
      }
   }

   /**
    * Leaves target null. Methods that cast and then dereference it throw NullPointerException
    * until target is assigned; logMessage falls through to the Android log.
    */
   public SessionAdapter() {
   }

   /**
    * Gives back the probe token a radio set-up took: under the session core's lock the core is
    * marked free again, but only while the token is still the current one, so a late release of
    * an older probe cannot free a newer one.
    */
   public void releaseCarrier(SpotSupport token) {
      SessionState core = ((RadioSession) this.target).core;
      synchronized (core) {
         // Identity comparison. A different token object, even an equal one, leaves the core
         // untouched.
         if (core.current == token) {
            core.current = null;
            core.paused = false;
         }
      }
   }

   /**
    * Null in gives null out. When the record's name is empty, the nickname is shown instead; for
    * example, name "" with nickname "X" gives display name "X". The remaining fields, including
    * the summary text, are copied as they are.
    */
   public static StationSnapshot toSnapshot(QrzRecord record) {
      if (record == null) {
         return null;
      } else {
         String name = record.name;
         String displayName = name;
         if (record.name.isEmpty()) {
            displayName = record.nickname;
         }

         return new StationSnapshot(record.call, displayName, record.state, record.country, record.dxcc, record.county, record.summary());
      }
   }

   /**
    * A reading passes only when valid is not explicitly FALSE (null counts as valid), SWR is
    * finite and at least 1.0, and power is finite and non-negative. The SWR limit is enforced only
    * at protection level 3. For example, swr 1.8 with limit 2.0 returns normally, while swr 2.5
    * throws SweepLimitException.
    */
   public static void checkTelemetry(SwrReading reading, int protectionLevel, double swrLimit) {
      try {
         if(reading != null) {
            Double swr = reading.swr;
            Double power = reading.power;
            if(!Boolean.FALSE.equals(reading.valid) && swr != null && Double.isFinite(swr) && !(swr < 1.0) && power != null && Double.isFinite(power) && !(power < 0.0)) {
               if(protectionLevel == 3 && swr > swrLimit) {
                  throw new SweepLimitException("SWR " + swr + " exceeded the enforced " + swrLimit + " sweep limit.");
               }

               return;
            }
         }

         // Missing or invalid telemetry at level 3 is treated as losing protection. At other
         // levels it is a TuneException, the type runSweep's retry loop catches.
         if(protectionLevel == 3) {
            throw new SweepLimitException("Protection-dependent sweep lost valid live SWR telemetry.");
         }

         throw new TuneException("SWR or power telemetry was invalid.");
      } catch (Throwable thrown) {
         // sneakyThrow always throws the caught exception unchanged, so the throw here only
         // satisfies the compiler; checked exceptions escape without a throws clause.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Swallows RuntimeException and LinkageError from the action. Any other Error still propagates,
    * and a Runnable cannot throw checked exceptions.
    */
   public static void runQuietly(Runnable action) {
      try {
         action.run();
      } catch (RuntimeException | LinkageError ignored) {
      }
   }

   /**
    * The order sets which failure the caller sees: cancellation first, then the sweep deadline,
    * then the point deadline. A busy dispatcher is treated as cancellation and surfaces as an
    * InterruptedException.
    */
   public void checkDeadlines(long pointDeadline, long sweepDeadline, ActionDispatcher dispatcher) {
      try {
         if(dispatcher.isBusy()) {
            throw new InterruptedException("SWR sweep was cancelled.");
         }

         // Both comparisons use >=, so reaching the exact deadline millisecond already fails.
         long now = Clock.monotonicMillis();
         if(now >= sweepDeadline) {
            throw new SweepDeadlineException("The 75-second sweep deadline expired.");
         }

         if(now >= pointDeadline) {
            throw new PointDeadlineException("The rigid per-point deadline expired.");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Holds the manager's monitor like the other queue methods. The call is trimmed and upper-cased
    * in Locale.US, so " k1abc " matches "K1ABC". Only a call still pending gets the completion
    * event, removal, revision bump and remote sync. A null call or an unknown call changes
    * nothing.
    */
   public void forgetCall(String call) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         if(call != null) {
            call = call.trim().toUpperCase(Locale.US);
            if(manager.pendingCalls.contains(call)) {
               manager.logEvent(DecodeAction.COMPLETION);
               manager.pendingCalls.remove(call);
               ++manager.revision;
               manager.syncRemote(Clock.now.getAsLong());
            }
         }

      }
   }

   /**
    * Requires an existing radio session that is connected and reports a status other than UNKNOWN;
    * otherwise the result is false.
    */
   public boolean isRadioReady() {
      ActivityBinding binding = (ActivityBinding)this.target;
      RadioSession radio = binding.bridge.activity.radioSession;
      return radio != null && radio.isConnected() && radio.currentStatus() != RigModel.UNKNOWN;
   }

   public void logStatus(String message) {
      ((ActivityBinding)this.target).logStatus(message);
   }

   public void appendLog(String message) {
      ((ActivityBinding)this.target).appendLog(message);
   }

   /**
    * Looks up the call's entry without creating one (last argument false). It returns a link only
    * when the entry's active transmission has the QSO's start time, frequency and exchange label.
    * The link holds the transmission id and the entry's last spot time, which markQsoLogged checks
    * again later. A null QSO, a missing entry or any mismatch gives null.
    */
   public LoggedQsoRef linkLoggedQso(QsoRecord2 qso) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         LoggedQsoRef link = null;
         if(qso != null) {
            FtMode mode = qso.mode.toRigMode();
            String call = qso.callsign;
            RadioQso entry = manager.getOrCreateEntry(mode, manager.mode, call, false);
            QsoSession2 transmission;
            if(entry == null) {
               transmission = null;
            } else {
               transmission = entry.activeTransmission();
            }

            // Start time and frequency are compared with ==, so the values must be exactly the
            // same.
            if(transmission != null && transmission.startTime == qso.startTime && transmission.frequency == qso.frequency && transmission.label.equals(qso.exchangeId)) {
               link = new LoggedQsoRef(transmission.id, qso, entry.lastSpotTime);
            }

            return link;
         }
      }

      return null;
   }

   /**
    * Scans every entry's transmissions for the link's session id. The first match is finished and
    * the method returns at once, so at most one transmission changes. When no id matches, nothing
    * changes and the revision stays the same.
    */
   public void markQsoLogged(LoggedQsoRef link) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         if(link != null) {
            QsoRecord2 qso = (QsoRecord2)link.qso;
            for(RadioQso entry : (Collection<RadioQso>)manager.entriesByKey.values()) {
               ArrayList transmissions = entry.transmissions;
               int size = transmissions.size();
               for(int index = 0; index < size; ++index) {
                  QsoSession2 transmission = (QsoSession2)transmissions.get(index);
                  if(!transmission.id.equals((String)link.sessionId)) {
                     continue;
                  }

                  boolean wasActive;
                  // The call is treated as done only if this transmission is still active, the
                  // entry's spot time equals the value captured in the link, and rxCount is not
                  // past the log time. An exchange that moved on after linking is therefore logged
                  // but not marked completed.
                  if(entry.activeTransmission() == transmission && entry.lastSpotTime == link.spotTime && entry.rxCount <= qso.loggedAt) {
                     wasActive = true;
                  } else {
                     wasActive = false;
                  }

                  transmission.finish(qso, null, qso.loggedAt);
                  QsoQueueManager.addUniqueRecord(entry, qso);
                  entry.addLogEntry(qso.loggedAt, LogChannel.LOG, "QSO logged " + qso.mode.label);
                  // The entry must also still be the one indexed under its callsign before
                  // markCompleted runs.
                  if(wasActive && manager.entriesByCall.get(entry.callsign) == entry) {
                     manager.markCompleted(entry.callsign);
                  }

                  ++manager.revision;
                  return;
               }
            }
         }

      }
   }

   /**
    * Counts the retry, tags the entry RETRY LIMIT and takes it out of the CQ and reply sets with
    * both timers zeroed. retryExchange later clears the tag and the count. An unknown call changes
    * nothing.
    */
   public void markRetryLimit(String call) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         RadioQso entry = manager.findEntryByCall(call);
         if(entry != null) {
            manager.logEvent(DecodeAction.RETRY);
            ++entry.retryCount;
            entry.modeLabel = "RETRY LIMIT";
            manager.cqCalls.remove(entry.callsign);
            manager.replyCalls.remove(entry.callsign);
            entry.lastCqTime = 0L;
            entry.lastReplyTime = 0L;
            ++manager.revision;
            manager.syncRemote(Clock.now.getAsLong());
         }

      }
   }

   /**
    * Records a message we sent to the call. A non-blank message is also stored, trimmed, as
    * lastGrid and sets the report flag. A blank or null message is still written to the TX log.
    * Without an active transmission, only the entry's log, the revision and the sync change.
    */
   public void recordReply(long time, QsoSession3 session, String call, String message) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         RadioQso entry = manager.findEntryByCall(call);
         if(entry != null) {
            if(message != null && !message.trim().isEmpty()) {
               entry.lastGrid = message.trim();
               entry.hasSignalReport = true;
            }

            LogChannel channel = LogChannel.TX;
            entry.addLogEntry(time, channel, message);
            QsoSession2 transmission = entry.activeTransmission();
            if(transmission != null) {
               transmission.addRecord(new SpotRecord5(time, channel, message));
               // max keeps the latest receive time from moving backwards when events arrive out of
               // order.
               transmission.latestRxTime = Math.max(transmission.latestRxTime, time);
               transmission.updateProgress(session.snapshot(), time);
            }

            ++manager.revision;
            manager.syncRemote(time);
         }

      }
   }

   /**
    * Moves a worked call into the priority set and out of the pending, secondary and reply sets. A
    * call that is empty after trimming returns before any change, and a null call does nothing.
    * Unlike forgetCall, no remote sync is done here.
    */
   public void recordWorked(long time, String call) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         if(call != null) {
            call = call.trim().toUpperCase(Locale.US);
            if(call.isEmpty()) {
               return;
            }

            manager.logEvent(DecodeAction.WORKED);
            manager.priorityCalls.add(call);
            manager.pendingCalls.remove(call);
            manager.secondaryCalls.remove(call);
            manager.replyCalls.remove(call);
            RadioQso entry = (RadioQso)manager.entriesByCall.get(call);
            if(entry != null) {
               manager.updateFlags(entry);
               entry.lastWorkedTime = Math.max(entry.lastWorkedTime, time);
               entry.lastReplyTime = 0L;
               // A report repeated within two slots of the log time is the station not having
               // heard our final message, not a new call; the same two-slot window as
               // EventQueue.isBlocking.
               long slotMs = (entry.ftMode == null ? FtMode.FT8 : entry.ftMode).slotMs;
               // Worked number: with slotMs s, the deadline becomes time + 2s, and max keeps an
               // already later deadline.
               entry.priorityDeadline = Math.max(entry.priorityDeadline, time + 2L * slotMs);
            }

            ++manager.revision;
         }

      }
   }

   /**
    * Measures one sweep frequency in this order: stop the carriers and send device command 6, tune
    * the dial frequency, wait 150 ms, start the carrier, wait 500 ms, take three readings 200 ms
    * apart, then stop the carrier. Each step is bracketed by deadline and cancellation checks. The
    * result carries the median SWR with its power, marked valid, for the given attempt.
    */
   public CqTransmitTarget measurePoint(SweepPlan plan, SweepSession sweep, long frequency, int attempt, long pointDeadline, long sweepDeadline, ActionDispatcher dispatcher) {
      try {
         FrequencyPlan offsetPlan = plan.offsetPlan;
         long dialFrequency;
         // Offset mode 2 tunes below the requested frequency by the plan's offset. For example,
         // 14074000 with offset 1500 gives dial 14072500; any other mode tunes the frequency as it
         // is.
         if(offsetPlan.mode == 2) {
            dialFrequency = frequency - offsetPlan.offset;
         } else {
            dialFrequency = frequency;
         }

         boolean carrierStarted = false;
         Exception failure = null;
         CqTransmitTarget result = null;
         try {
            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
            ServiceHost host = (ServiceHost)sweep.host;
            SweepCarrierPlayer[] carriers = (SweepCarrierPlayer[])sweep.carriers;
            // stopAll returns its failure instead of throwing. A failure of command 6 is joined to
            // it with combine, and the result is thrown only after both steps have been tried.
            Exception stopFailure = ServiceHost.stopAll(carriers);
            try {
               RuntimeServiceHub controller = (RuntimeServiceHub)host.controller;
               UsbDevice device = (UsbDevice)sweep.device;
               RadioSession4 protocol = (RadioSession4)sweep.protocol;
               controller.requestDevice(device, new DeviceCommand(protocol, 6));
            } catch (Exception e) {
               stopFailure = ServiceHost.combine(stopFailure, e);
            }

            if(stopFailure != null) {
               throw stopFailure;
            }

            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
            RuntimeServiceHub controller = (RuntimeServiceHub)((ServiceHost)sweep.host).controller;
            UsbDevice device = (UsbDevice)sweep.device;
            RadioSession4 protocol = (RadioSession4)sweep.protocol;
            controller.requestDevice(device, new FrequencyCommand(protocol, dialFrequency, 1));
            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
            // sleepChecked will not start this pause if it would run past either deadline.
            this.sleepChecked(150L, pointDeadline, sweepDeadline, dispatcher);
            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
            sweep.startCarrier();
         } catch (Exception e) {
            failure = e;
         }

         if(failure == null) {
            // From here on the carrier has to be stopped again, whatever happens.
            carrierStarted = true;
            try {
               this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
               this.sleepChecked(500L, pointDeadline, sweepDeadline, dispatcher);
               double[] swrValues = new double[3];
               double[] powerValues = new double[3];
               for(int sample = 0; sample < 3; ++sample) {
                  this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
                  // Only the first carrier player is watched. Its recorded failure is rethrown. A
                  // latch already at zero without a stop request means the carrier ended by
                  // itself.
                  SweepCarrierPlayer carrier = ((SweepCarrierPlayer[])sweep.carriers)[0];
                  if(carrier != null) {
                     if(carrier.failure != null) {
                        throw carrier.failure;
                     }

                     if(carrier.stoppedLatch.getCount() == 0L && !carrier.stopRequested) {
                        throw new IOException("Sweep carrier stopped before measurement completed.");
                     }
                  }

                  RuntimeServiceHub controller = (RuntimeServiceHub)((ServiceHost)sweep.host).controller;
                  UsbDevice device = (UsbDevice)sweep.device;
                  RadioSession4 protocol = (RadioSession4)sweep.protocol;
                  SwrReading reading = (SwrReading)controller.requestDevice(device, new DeviceCommand(protocol, 8));
                  this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
                  // Every sample is validated, and one bad reading aborts the whole point.
                  // runSweep can then retry the point if the exception is a TuneException.
                  checkTelemetry(reading, plan.constraints.capability.safetyClass, plan.swrLimit);
                  swrValues[sample] = reading.swr;
                  powerValues[sample] = reading.power;
                  if(sample < 2) {
                     this.sleepChecked(200L, pointDeadline, sweepDeadline, dispatcher);
                  }
               }

               // Report the median SWR sample together with its power reading.
               double[] sorted = (double[])swrValues.clone();
               Arrays.sort(sorted);
               // With three samples, the middle of the sorted copy is the median. The loop finds
               // the first sample equal to it, defaulting to index 2. Example: SWR 1.6, 1.4, 1.5
               // gives median 1.5, found at index 2, so the power comes from sample 2.
               double median = sorted[1];
               int index = 0;
               while(index < 2 && Double.compare(swrValues[index], median) != 0) {
                  ++index;
               }

               double power = powerValues[index];
               result = new CqTransmitTarget(frequency, dialFrequency, median, power, true, attempt, "");
            } catch (Exception e) {
               failure = e;
            }
         }

         // A failure to stop the carrier takes precedence; any earlier failure is attached to it
         // as suppressed, so neither is lost.
         if(carrierStarted) {
            try {
               sweep.stopCarrier();
            } catch (Exception e) {
               if(failure != null) {
                  e.addSuppressed(failure);
               }

               throw e;
            }

            // A deadline or cancellation that came during the stop is thrown even when the
            // measurement itself succeeded.
            this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
         }

         if(failure != null) {
            throw failure;
         }

         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Delivers an inserted QSO to a listener. A runtime failure there becomes a text report to the
    * target consumer, naming the source, the QSO id and the exception class. If that report fails
    * too, it is dropped, so the caller never sees either failure.
    */
   public void notifyInsertion(String source, Consumer listener, QsoRecord2 qso) {
      try {
         listener.accept(qso);
      } catch (RuntimeException | LinkageError e) {
         try {
            ((DispatchingConsumer)this.target).accept(source + " QSO insertion notification failed for " + qso.id + ": " + e.getClass().getSimpleName());
         } catch (RuntimeException | LinkageError ignored) {
         }
      }

   }

   /**
    * Turns a profile installer result code into its name. Codes 6, 7 and 8 are logged as errors
    * with data cast to Throwable. Every other code is logged at debug, with an empty message when
    * the code is unlisted. The code is always stored on the receiver last.
    */
   @Override
   public void onResultReceived(int code, Object data) {
      String message = "";
      switch(code) {
      case 1:
         message = "RESULT_INSTALL_SUCCESS";
         break;
      case 2:
         message = "RESULT_ALREADY_INSTALLED";
         break;
      case 3:
         message = "RESULT_UNSUPPORTED_ART_VERSION";
         break;
      case 4:
         message = "RESULT_NOT_WRITABLE";
         break;
      case 5:
         message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
         break;
      case 6:
         message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
         break;
      case 7:
         message = "RESULT_IO_EXCEPTION";
         break;
      case 8:
         message = "RESULT_PARSE_EXCEPTION";
         break;
      case 10:
         message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
         break;
      case 11:
         message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
      }

      if(code != 6) {
         if(code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable)data);
         }
      } else {
         Log.e("ProfileInstaller", message, (Throwable)data);
      }

      if(code != 6 && code != 7 && code != 8) {
         Log.d("ProfileInstaller", message);
      }

      ((ProfileInstallReceiver)this.target).setResultCode(code);
   }

   public void onSessionClosed(SpotSupport session) {
      // The connection's state is the radio session's core (as releaseCarrier reads it): its
      // current token is the active session and running its busy flag.
      SessionState state = ((RadioSession)this.target).core;
      synchronized(state) {
         // Only the current session clears running, so closing a stale session has no effect.
         // Unlike releaseCarrier, current stays set.
         if(session == state.current) {
            state.running = false;
         }
      }
   }

   /**
    * Continues the call's active transmission (no entry is created) if it is waiting for a message
    * in this mode. The session is advanced, given the entry's score and spot order, and its
    * snapshot stored. Returns the transmission's role, or null when nothing fits.
    */
   public CallDirection resumeExchange(String call, FtMode mode, QsoSession3 session, long time) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      CallDirection direction;
      synchronized(manager) {
         RadioQso entry = manager.getOrCreateEntry(mode, manager.mode, call, false);
         QsoSession2 transmission;
         if(entry == null) {
            transmission = null;
         } else {
            transmission = entry.activeTransmission();
         }

         if(transmission == null || !transmission.isAwaitingMessage(mode)) {
            direction = null;
            return direction;
         }

         transmission.advance(session);
         session.updateReport(entry.primaryScore, entry.lastSpotOrder);
         transmission.updateProgress(session.snapshot(), time);
         transmission.addContext(time, "Exchange resumed while UI role changed");
         manager.syncRemote(time);
         direction = transmission.role;
      }

      return direction;
   }

   /**
    * Resumes an exchange from a received decode, choosing the transmission either by the decode's
    * transmission text or as the entry's active one. It returns null whenever the checks below
    * fail. The remote sync happens only on success.
    */
   public CallDirection resumeExchangeFromDecode(CqMessage station, FtMode mode, QsoSession3 session, long time, Activation program) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      CallDirection direction;
      synchronized(manager) {
         RadioQso entry;
         if(station == null) {
            entry = null;
         } else {
            entry = manager.getOrCreateEntry(mode, manager.mode, station.callsign, false);
         }

         boolean bySlot;
         // A non-empty transmission text on the decode selects a transmission by id. Otherwise only the
         // active transmission is tried, and it must match the decode's descriptor.
         if(station != null && !station.transmissionText.isEmpty()) {
            bySlot = true;
         } else {
            bySlot = false;
         }

         QsoSession2 transmission;
         if(entry == null) {
            transmission = null;
         } else if(bySlot) {
            transmission = QsoQueueManager.findEntrySlot(entry, station.transmissionText);
         } else {
            transmission = entry.activeTransmission();
         }

         String programCall;
         if(program == null) {
            // Without an activation, the default activation's callsign is what a saved key must
            // equal.
            programCall = Activation.defaults().callsign;
         } else {
            programCall = program.callsign;
         }

         // A decode with a non-empty saved key also has to name the program callsign and the
         // transmission label, and the transmission must be the active one.
         if(transmission == null || (bySlot?(!transmission.isAwaitingMessage(mode) || !station.transmissionText.equals(transmission.id)):!transmission.matchesReply(time, mode, station)) || station != null && !station.savedKey.isEmpty() && (!station.savedKey.equals(programCall) || !station.savedKey.equals(transmission.label) || entry.activeTransmission() != transmission)) {
            return null;
         }

         transmission.advance(session);
         // Only the active transmission hands the entry's score and spot order to the session.
         if(entry.activeTransmission() == transmission) {
            session.updateReport(entry.primaryScore, entry.lastSpotOrder);
         }

         transmission.updateProgress(session.snapshot(), time);
         transmission.addContext(time, "Exchange resumed from compatible station decode");
         // A transmission that was found by id but was not active is moved to the end of the
         // entry's list.
         if(bySlot && entry.activeTransmission() != transmission) {
            entry.transmissions.remove(transmission);
            entry.transmissions.add(transmission);
         }

         manager.syncRemote(time);
         direction = transmission.role;
      }

      return direction;
   }

   /**
    * After a post-QSO TX stop: an SWR sweep request that the sweep dialog recorded while the radio
    * was busy (state 1, no plan yet) gets its safety and plan check now, as the dialog's start
    * gives it: a fresh generation, state 2, the check on the sweep executor. Nothing happens when
    * no request waits, a sweep runs, a check is already queued or the request has no frequency.
    */
   public void recoverPendingSweep() {
      SwrSweepController sweep = ((MainActivityBridge)((CqTransmitBridge)this.target).host.bridge).activity.swrSweepController;
      if(sweep == null) {
         return;
      }
      SweepRequest request;
      long generation;
      synchronized(sweep) {
         request = sweep.pendingRequest;
         if(request == null || request.targetFrequency <= 0L || sweep.closed || sweep.isRunning() || sweep.checking || sweep.state != 1) {
            return;
         }
         sweep.checking = true;
         // The bumped generation is stored as the request generation and handed to the queued
         // check, tying that check to this request.
         generation = sweep.generation += 1L;
         sweep.requestGeneration = generation;
         sweep.state = 2;
         sweep.statusMessage = "Checking radio sweep safety and regulatory plan\u2026";
      }
      // The UI is notified outside the controller's lock.
      sweep.notifyUi();
      try {
         sweep.executor.execute(new UiUpdate(sweep, request, generation, 20));
      } catch(RuntimeException | LinkageError e) {
         synchronized(sweep) {
            sweep.checking = false;
            sweep.state = 1;
            sweep.config = null;
            sweep.statusMessage = SwrSweepController.describeError(e);
         }
         sweep.notifyUi();
      }
   }

   /**
    * First, if we are transmitting with an armed claimed sequence that has generated nothing yet,
    * the gate is unlocked and no reservation is held, the slot is reset to the next message. Then
    * the transmit state is driven: stopping, resuming or requesting a routine slot.
    */
   public void restartTransmit() {
      CqTransmitBridge bridge = (CqTransmitBridge)this.target;
      boolean transmitting = bridge.host.isTransmitting();
      String message = null;
      // The transmit gate is the activity's TX coordinator; its slot is the claimed transmit
      // sequence (TransmitState), null while none is claimed.
      TxCoordinator gate = ((MainActivityBridge)bridge.host.bridge).activity.txCoordinator;
      TransmitState armedSlot = gate.slot.getResult();
      if(transmitting && armedSlot != null && armedSlot.armed.get() && currentPair(armedSlot) == null && !isGateLocked(gate) && !gate.reservations.hasValue()) {
         MainActivityBridge activityBridge = (MainActivityBridge)bridge.host.bridge;
         int index = activityBridge.selectedMessageIndex();
         // A non-null message makes the finally block call afterTransmitRestart, even when the
         // restart below throws.
         message = activityBridge.activity.qsoSession.composeNext(index);
         // Cancelling the gate drops its queued window and disarms it.
         gate.clearQueue();
         TransmitState slot = armedSlot;
         synchronized(slot) {
            slot.current = null;
         }
         synchronized(slot) {
            slot.pending = null;
         }

         // The gate is resumed (armed again) only when the prepared message is not already our
         // own selected one.
         if(!this.isActiveTarget()) {
            // The gate is re-armed unless the prepared message already is our own selected one
            // addressed to our station.
            gate.setArmed(true);
         }
      }

      try {
         if(bridge.host.isStopping()) {
            runQuietly(new AdapterTask(this, 0));
         } else {
            // When resumeTransmit refuses, task 1 runs only if we are still transmitting with an
            // armed claim. When it accepts, a prepared message starts transmitting at once;
            // otherwise a routine slot is requested with -1 and transmission starts only if the
            // request is granted.
            boolean resumable = bridge.resumeTransmit();
            TxAudioHost host = bridge.host;
            if(!resumable) {
               TransmitState claimed = ((MainActivityBridge)bridge.host.bridge).activity.txCoordinator.slot.getResult();
               if(host.isTransmitting() && claimed != null && claimed.armed.get()) {
                  runQuietly(new AdapterTask(this, 1));
               }
            } else {
               PreparedQso prepared = ((MainActivityBridge)host.bridge).activity.txCoordinator.slot.getValue();
               TxAudioHost currentHost = bridge.host;
               if(prepared != null) {
                  currentHost.startTransmit();
                  runQuietly(new AdapterTask(this, 2));
               } else if(currentHost.requestTransmit(TimeSlotMode.ROUTINE, -1L)) {
                  bridge.host.startTransmit();
               }
            }
         }
      } finally {
         if(message != null) {
            this.afterTransmitRestart(message);
         }
      }
   }

   /**
    * The transmission the claimed sequence generated last (its accepted pair), or null when no
    * sequence is claimed or nothing was generated yet.
    */
   public static PairKey generatedPair(TxAudioHost host) {
      return currentPair(((MainActivityBridge)host.bridge).activity.txCoordinator.slot.getResult());
   }

   /**
    * Reads current under the state's monitor, the same lock restartTransmit clears it under.
    */
   public static PairKey currentPair(TransmitState state) {
      if(state == null) {
         return null;
      }
      synchronized(state) {
         return state.current;
      }
   }

   /** The gate is locked while the coordinator's TX inhibit status is active. */
   public static boolean isGateLocked(TxCoordinator gate) {
      return gate.currentStatus().flag;
   }

   public void afterTransmitRestart(String message) {
      // The message selected before the restart goes into the transmit log, so the log shows
      // what the restarted transmission was meant to send.
      CqTransmitBridge restarted = (CqTransmitBridge)this.target;
      // Both steps run quietly, so a failing log line or task does not stop the handler post that
      // follows.
      runQuietly(() -> restarted.handleText("TX restarted: " + message));
      runQuietly(new AdapterTask(this, 3));
      CqTransmitBridge bridge = (CqTransmitBridge)this.target;
      ((MainActivityBridge)bridge.host.bridge).postOnHandler(new BridgeTask((MainActivityBridge)bridge.host.bridge, 10));
   }

   /**
    * Reapplies the current mode first, because the status bar, decodes and QSO list are then
    * redrawn from it; the clock host refreshes last.
    */
   public void refreshRadioState() {
      MainActivityBridge bridge = ((ActivityBinding)this.target).bridge;
      bridge.applyMode(bridge.currentMode());
      bridge.refreshStatusBar();
      bridge.refreshDecodes();
      bridge.refreshQsoList();
      ((ClockHost)bridge.activity.controllers.clockHost).refresh();
   }

   /**
    * Whether a radio is attached whose receive audio path is up: the RX path snapshot must be
    * past "waiting for radio" (state 3), and a paused-for-transmit path still counts.
    */
   public boolean hasRxPath() {
      MainActivityBridge bridge = ((ActivityBinding)this.target).bridge;
      if(!bridge.hasActiveRadio()) {
         return false;
      }

      SyncStateTracker tracker = bridge.activity.syncStateTracker;
      // A missing tracker counts as a working path.
      return tracker == null || tracker.snapshot(bridge.currentTime()).state != 3;
   }

   /**
    * The UTC clock was corrected: the slot timing shown on screen and the radio state read from
    * it are redrawn against the new clock.
    */
   public void onClockAdjusted() {
      this.refreshRadioState();
   }

   /** The network time sample moved the clock's source or offset; the same redraw follows. */
   public void onClockChanged() {
      this.refreshRadioState();
   }

   /** Writes out what the diagnostic log still holds; nothing to do before that log exists. */
   public void flush() {
      DiagnosticLog diagnosticLog = ((ActivityBinding)this.target).activity.diagnosticLog;
      if(diagnosticLog != null) {
         diagnosticLog.flush();
      }
   }

   public void log(String message) {
      ((ActivityBinding)this.target).log(message);
   }

   /**
    * With a database, a backup is taken first. The delete runs under the repository's monitor, the
    * view is reloaded and the backup returned. A null QSO throws only after the backup exists.
    * Without a database, the logbook worker deletes synchronously and its directory's file, or
    * null, is returned.
    */
   public ParksStore deleteQso(QsoRecord2 qso, String reason) {
      LogbookManager manager = (LogbookManager)this.target;
      QsoLogRepository database = manager.database;
      if(database != null) {
         File backup = database.backupPair("pre-delete-qso", reason);
         QsoLogRepository current = manager.database;
         synchronized(current) {
            if(qso == null) {
               throw new IllegalArgumentException("QSO entry is required.");
            }

            current.deleteQso(qso);
         }

         manager.reloadLogView("QSO delete");
         return new ParksStore(backup);
      } else {
         LogbookStore worker = manager.logbookWorker;
         RootDirectory directory = (RootDirectory)worker.runSync(new LogTask(worker, reason, qso, 1));
         return new ParksStore(directory == null?null:directory.file);
      }
   }

   /**
    * Same backup-then-change pattern as deleteQso. On a ConflictException the view is refreshed
    * from the newest snapshot and the conflict is rethrown, so the caller still sees it. A failed
    * refresh only marks the view stale and logs the error.
    */
   public ParksStore saveEditedQso(QsoRecord2 original, QsoRecord2 edited, String reason) {
      LogbookManager manager = (LogbookManager)this.target;
      QsoLogRepository database = manager.database;
      if(database != null) {
         File backup = database.backupPair("pre-edit-qso", reason);
         try {
            manager.database.replaceQso(original, edited);
         } catch (ConflictException conflict) {
            try {
               // The log view is rebuilt from the latest database snapshot, as reloadLogView does.
               QsoLogRepository current = manager.database;
               if(current == null) {
                  manager.logView = OrderedListState.EMPTY;
               } else {
                  manager.publishSnapshot(current.snapshot());
               }
            } catch (RuntimeException | LinkageError e) {
               manager.logViewStale = true;
               manager.logError("QSO edit conflict: latest log view could not refresh: ".concat(LogbookManager.describe(e)));
            }

            throw conflict;
         }

         manager.reloadLogView("QSO edit");
         return new ParksStore(backup);
      } else {
         LogbookStore worker = manager.logbookWorker;
         RootDirectory directory = (RootDirectory)worker.runSync(new EditQsoTask(worker, reason, original, edited));
         return new ParksStore(directory == null?null:directory.file);
      }
   }

   @Override
   public Database lookup(String name) {
      return openDatabase(name);
   }

   /**
    * A driver without a database name opens only ":memory:"; any other name is reported through
    * invalidArgument and null is returned. A named driver accepts the exact name or a name with
    * the same normalised path, and any other name throws. The result wraps the writable database.
    */
   public Database openDatabase(String name) {
      SqlDatabase database = (SqlDatabase)this.target;
      String databaseName = database.getDatabaseName();
      if(databaseName == null) {
         if(!name.equals(":memory:")) {
            Failures.invalidArgument(CodeUtils.concat("This driver is configured to open an in-memory database but a file-based named '", name, "' was requested."));
            return null;
         }
      } else if(!databaseName.equals(name) && !TextUtilsKt.normalizePath(databaseName).equals(TextUtilsKt.normalizePath(name))) {
         String message = "This driver is configured to open a database named '" + database.getDatabaseName() + "' but '" + name + "' was requested.";
         throw new IllegalArgumentException(message.toString());
      }

      return new DatabaseWrapper(database.getWritableDatabase());
   }

   /**
    * The entry is created if missing. A new transmission is added only when the active one is
    * absent or not awaiting a message in this mode, so a running exchange is never doubled. The
    * new transmission records its start context and the selection source.
    */
   public void startExchange(String call, CallDirection direction, FtMode mode, long frequency, Activation program, long time, QsoSession3 session, Candidate candidate, SelectionDescriber tag) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         if(call == null) {
            return;
         }

         RadioQso entry = manager.getOrCreateEntry(mode, manager.mode, call, true);
         QsoSession2 transmission = entry.activeTransmission();
         if(transmission == null || !transmission.isAwaitingMessage(mode)) {
            transmission = new QsoSession2(direction, mode, frequency, program, time, session.snapshot());
            transmission.addContext(time, "Exchange started: ".concat(transmission.role.label));
            StringBuilder builder = new StringBuilder("SELECTION|SOURCE=");
            String source;
            // Origins 1, 2 and 3 map to their source names. Any other origin throws
            // NullPointerException before the transmission is added or the revision changes.
            switch(tag.origin) {
            case 1:
               source = "OPERATOR";
               break;
            case 2:
               source = "AUTOMATIC_INBOUND";
               break;
            case 3:
               source = "AUTOMATIC_CQ";
               break;
            default:
               throw null;
            }

            transmission.addContext(time, builder.append(source).append("|DECODE=").append(tag.hasCandidate?"AVAILABLE":"UNAVAILABLE").toString());
            // The candidate is applied only if it is a received decode (not our own transmission),
            // in the same mode and for the same call ignoring case. It also needs the frequency to be unknown (zero or below), the
            // candidate to have no band, or the band to match the frequency.
            if(candidate != null && !candidate.active && candidate.mode == mode && call.equalsIgnoreCase(candidate.callsign)) {
               if(frequency <= 0L) {
                  transmission.observeReceived(candidate);
               } else {
                  Band band = candidate.prediction;
                  if(band == null || band == Band.fromFrequency(frequency)) {
                     transmission.observeReceived(candidate);
                  }
               }
            }

            entry.transmissions.add(transmission);
            ++manager.revision;
            manager.syncRemote(time);
         }
      }
   }

   /**
    * Walks the plan's frequencies in order. Each point gets up to two measurePoint attempts under
    * its own deadline. Operator cancellation returns result 2 and the sweep deadline result 3,
    * both checked before each point. Result 1 is returned after the last point; a null plan goes
    * to missingInput.
    */
   public SweepResult runSweep(SweepPlan plan, SweepSession sweep, long sweepDeadline, ActionDispatcher dispatcher, SweepListener listener) throws TuneException {
      if(plan != null) {
         int failedInRow = 0;
         for(Long point : (List<Long>)plan.frequencies) {
            long frequency = point;
            if(dispatcher.isBusy()) {
               return new SweepResult(2, "Sweep stopped by operator request.", (short)0);
            }

            if(Clock.monotonicMillis() >= sweepDeadline) {
               return new SweepResult(3, "The 75-second sweep deadline expired.", (short)0);
            }

            long now = Clock.monotonicMillis();
            // The point deadline is 3 s after now, capped by the sweep deadline. The guard avoids
            // overflow, since the constant is Long.MAX_VALUE minus 3000. Example: now 10000 with
            // sweep deadline 60000 gives 13000; with sweep deadline 12000 it gives 12000.
            long pointDeadline = Math.min(sweepDeadline, now > 9223372036854772807L ? Long.MAX_VALUE : now + 3000L);
            TuneException lastFailure = null;
            CqTransmitTarget measurement = null;
            for(int attempt = 1; attempt <= 2; ++attempt) {
               try {
                  // measurePoint rethrows TuneException without declaring it.
                  if(false) {
                     throw (TuneException)null;
                  }

                  measurement = this.measurePoint(plan, sweep, frequency, attempt, pointDeadline, sweepDeadline, dispatcher);
                  break;
               } catch (TuneException e) {
                  lastFailure = e;
                  if(attempt != 2) {
                     // This check runs inside the catch, so a deadline or cancellation between
                     // attempts leaves runSweep directly. Exceptions from measurePoint other than
                     // TuneException also propagate without a retry.
                     this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
                  }
               }
            }

            // A point that failed twice is reported invalid with the last failure's message. If
            // that point is the target frequency, or it is the third failure in a row, the sweep
            // ends with a TuneException. A measured point resets the run, so fail, fail, ok, fail
            // leaves the count at 1.
            if(measurement == null) {
               FrequencyPlan offsetPlan = plan.offsetPlan;
               long dialFrequency = offsetPlan.mode == 2 ? frequency - offsetPlan.offset : frequency;
               String reason = lastFailure == null ? "Measurement unavailable" : lastFailure.getMessage();
               listener.onPoint(new CqTransmitTarget(frequency, dialFrequency, null, null, false, 2, reason));
               ++failedInRow;
               if(frequency == plan.targetFrequency) {
                  throw new TuneException("The selected target remained invalid after one complete retry.");
               }

               if(failedInRow >= 3) {
                  throw new TuneException("Three consecutive sweep points remained invalid after retry.");
               }
            } else {
               listener.onPoint(measurement);
               failedInRow = 0;
            }
         }

         return new SweepResult(1, "All 21 sweep points were measured.", (short)0);
      }

      Failures.missingInput("Complete sweep acquisition inputs are required.");
      return null;
   }

   /**
    * Saves the session snapshot and the latest receive time. A completed transmission stays
    * COMPLETED and any other becomes SUSPENDED, with the reason logged. A missing entry or
    * transmission changes nothing.
    */
   public void suspendExchange(long time, QsoSession3 session, String call, String reason) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         RadioQso entry = manager.findEntryByCall(call);
         QsoSession2 transmission;
         if(entry == null) {
            transmission = null;
         } else {
            transmission = entry.activeTransmission();
         }

         if(transmission != null) {
            transmission.progress = session.snapshot();
            transmission.latestRxTime = Math.max(transmission.latestRxTime, time);
            if(transmission.state != ProgressState2.COMPLETED) {
               transmission.state = ProgressState2.SUSPENDED;
            }

            transmission.addContext(time, "Suspended: ".concat(reason));
            manager.syncRemote(time);
         }

      }
   }

   /**
    * Under the poller's monitor, bumps the recorder's mapping version and then wakes every thread
    * waiting on the recorder's lock. notifyAll must hold that lock, hence the inner block. Nothing
    * happens when there is no recorder.
    */
   public void wakeWorker() {
      ActivityBinding binding = (ActivityBinding)this.target;
      RigPoller poller = binding.bridge.activity.rigPoller;
      synchronized(poller) {
         AudioRecorder recorder = poller.recorder;
         if(recorder != null) {
            recorder.mappingVersion.incrementAndGet();
            synchronized(recorder.lock) {
               recorder.lock.notifyAll();
            }
         }

      }
   }

   /**
    * Finishes the call's exchange as logged. A null QSO uses the manager's band as mode. A QSO
    * whose mode maps to no rig mode is refused. With no active transmission, a WE_CALLED_THEM one
    * is created first, from the QSO's frequency and start time or from zero and time.
    */
   public void logQso(String call, QsoRecord2 qso, QsoSession3 session, long time) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         FtMode mode;
         if(qso == null) {
            mode = manager.band;
         } else {
            mode = qso.mode.toRigMode();
         }

         if(mode == null) {
            throw new IllegalArgumentException("Phone QSOs cannot enter the live station ledger.");
         }

         RadioQso entry = manager.getOrCreateEntry(mode, manager.mode, call, true);
         QsoSession2 transmission = entry.activeTransmission();
         if(transmission == null) {
            transmission = new QsoSession2(CallDirection.WE_CALLED_THEM, mode, qso == null ? 0L : qso.frequency, Activation.defaults(), qso == null ? time : qso.startTime, session.snapshot());
            entry.transmissions.add(transmission);
         }

         transmission.finish(qso, session.snapshot(), time);
         QsoQueueManager.addUniqueRecord(entry, qso);
         LogChannel channel = LogChannel.LOG;
         String note;
         if(qso == null) {
            note = "QSO complete";
         } else {
            note = "QSO logged ".concat(qso.mode.label);
         }

         entry.addLogEntry(time, channel, note);
         ++manager.revision;
      }
   }

   /**
    * Does nothing once the activity is shutting down, finishing or destroyed. On the main thread
    * it first re-applies the worked-dupe scope if its key changed and redraws the lists. Then it
    * counts visible spots and updates the badge from any thread.
    */
   public void refreshSpotCount() {
      SpotsBadgeBinding binding = (SpotsBadgeBinding)this.target;
      if(!binding.panel.bridge.activity.shuttingDown && !binding.panel.bridge.activity.isFinishing() && !binding.panel.bridge.activity.isDestroyed()) {
         if(Looper.myLooper() == Looper.getMainLooper()) {
            ActivityBinding scopeBinding = (ActivityBinding)binding.panel.bridge.activity.controllers.activityBinding;
            String scope = scopeBinding.scopeKey(scopeBinding.currentScope());
            if(!scope.equals(scopeBinding.bridge.activity.workedDupeScope)) {
               scopeBinding.applyScope(scopeBinding.currentScope());
               scopeBinding.appendLog("Worked-dupe scope changed: ".concat(scope));
               binding.panel.bridge.refreshQsoList();
               binding.panel.bridge.refreshDecodes();
               binding.panel.bridge.refreshStatusBar();
            }
         }

         MainActivityBridge bridge = binding.panel.bridge;
         LogbookRepository logbook = bridge.activity.logbook;
         int ageLimit = bridge.spotAgeLimit();
         // The live monitor's reports, as the spots page counts them.
         MessageLog buffer = (MessageLog) logbook.settings;
         ArrayList spots;
         synchronized(buffer) {
            buffer.pruneOlderThan(ageLimit);
            // Pruning and copying happen under the buffer's monitor; the visibility filter then
            // runs on the copy outside it.
            spots = new ArrayList(buffer.items);
         }

         int count = SpotSupport.filterVisible(spots).size();
         String label = MeterReadings.withLabel(count, "Spots ");
         // Spots count as on while the radio logger (the spot reporting) is enabled, as the spots
         // page highlights its PSK count.
         RadioLogger spotFeed = bridge.activity.radioLogger;
         boolean enabled = spotFeed != null && spotFeed.enabled;
         MainViewHolder views = binding.panel.bridge.activity.views;
         RuntimeServiceHub badge = views.timeAuthorityView;
         int color;
         if(badge == null) {
            color = views.colorPalette.secondaryText;
         } else {
            ThemeColors colors = (ThemeColors)badge.target;
            color = enabled ? colors.green : colors.secondaryText;
         }

         this.updateSpotsBadge(count, color, label, enabled);
      }

   }

   /**
    * Acts only for the current attempt: same generation (read under the session's lock), same
    * callsign ignoring case, same slot, and an active session. If the generated message differs
    * from the expected one, transmit is restarted and checked again. A still-wrong message retries
    * after 50 ms below attempt 20, after 250 ms from 20, and gives up from 80.
    */
   public void retryDecode(LogTaskState task, int attempt, String message) {
      CqTransmitBridge bridge = (CqTransmitBridge)this.target;
      LogQsoState watch = ((MainActivityBridge)bridge.host.bridge).activity.logQsoState;
      QsoSession session = watch.session;
      int generation = task.generation;
      boolean current;
      synchronized(session) {
         current = generation == session.generation;
      }

      if(current && task.callsign.equalsIgnoreCase(watch.session.callsign()) && watch.session.slot() == task.slot && watch.session.isActive()) {
         MainActivityBridge activityBridge = (MainActivityBridge)bridge.host.bridge;
         int index = activityBridge.selectedMessageIndex();
         String expected = activityBridge.activity.qsoSession.composeNext(index);
         PairKey generated = generatedPair(bridge.host);
         PreparedQso prepared = null;
         PreparedQso currentPrepared;
         if(generated == null) {
            currentPrepared = null;
         } else {
            currentPrepared = generated.first;
         }

         if(currentPrepared == null || !TxCoordinator.sameMessage(currentPrepared.message, expected)) {
            this.restartTransmit();
            PairKey regenerated = generatedPair(((CqTransmitBridge)this.target).host);
            if(regenerated != null) {
               prepared = regenerated.first;
            }

            if(prepared == null || !TxCoordinator.sameMessage(prepared.message, expected)) {
               if(attempt >= 80) {
                  runQuietly(new OperatorTaskRunnable(this, task, message, 19));
                  return;
               }

               CqTransmitBridge retryBridge = (CqTransmitBridge)this.target;
               DispatchTask3 retry = new DispatchTask3(this, task, attempt, message, 7);
               long delay;
               if(attempt < 20) {
                  delay = 50L;
               } else {
                  delay = 250L;
               }

               ((MainActivityBridge)retryBridge.host.bridge).activity.scheduler.postDelayed(retry, delay);
            }
         }
      }

   }

   @Override
   public void setHandler(CatalogWriter writer) {
      writeEntries(writer);
   }

   /**
    * Binds each value by its type code: 1 long, 2 double, 3 string, 4 blob, 5 null. Other codes
    * bind nothing. Position 0 is skipped, so binding starts at index 1.
    */
   public void writeEntries(CatalogWriter writer) {
      CatalogData data = (CatalogData)this.target;
      int length = data.types.length;

      for(int index = 1; index < length; ++index) {
         int type = data.types[index];
         if(type != 1) {
            if(type != 2) {
               if(type != 3) {
                  if(type != 4) {
                     if(type == 5) {
                        writer.bindNull(index);
                     }
                  } else {
                     byte[] blob = data.blobs[index];
                     writer.bindBlob(index, blob);
                  }
               } else {
                  String text = data.strings[index];
                  writer.bindString(index, text);
               }
            } else {
               writer.bindDouble(data.doubles[index], index);
            }
         } else {
            writer.bindLong(index, data.longs[index]);
         }
      }

   }

   /**
    * Under this adapter's monitor, each spot passes only the first time its key is seen. The set
    * keeps keys across calls, so repeats in later windows are dropped too. A null reporter is
    * scoped as UNKNOWN, and others are trimmed and upper-cased. A null window gives null.
    */
   public SpotWindow dedupeSpots(SpotWindow spotWindow, String reporter) {
      synchronized(this) {
         if(spotWindow != null) {
            String scope = reporter == null ? "UNKNOWN" : reporter.trim().toUpperCase(Locale.US);
            ArrayList unique = new ArrayList();
            for(Candidate spot : spotWindow.spots) {
               // A decode is known by its mode, its window start and its text.
               String key = spotWindow.mode + "|" + scope + "|" + spot.timestamp + "|" + spot.text;
               if(((LinkedHashSet)this.target).add(key)) {
                  unique.add(spot);
               }
            }

            // Keep the remembered keys bounded, dropping the oldest first.
            while(((LinkedHashSet)this.target).size() > 500) {
               AbstractCollection seen = (LinkedHashSet)this.target;
               // LinkedHashSet iterates in insertion order, so the first key is the oldest. For
               // example, 503 keys lose their three oldest.
               seen.remove(seen.iterator().next());
            }

            return new SpotWindow(spotWindow, unique);
         }
      }

      return null;
   }

   public void updateSpotsBadge(int count, int color, String description, boolean enabled) {
      SpotsBadgeBinding binding = (SpotsBadgeBinding)this.target;
      // Off the main thread, the same update is posted to the main handler, since views may only
      // be touched on the main thread.
      if(Looper.myLooper() != Looper.getMainLooper()) {
         StatusUpdateTask task = new StatusUpdateTask(this, description, count, color, enabled);
         binding.panel.bridge.postOnHandler(task);
      } else {
         RadioLogger logger = binding.panel.bridge.activity.radioLogger;
         if(logger != null) {
            logger.statusText = description;
         }

         RuntimeServiceHub badge = binding.panel.bridge.activity.views.timeAuthorityView;
         if(badge != null) {
            TextView view = (TextView)badge.collaborator;
            if(view != null) {
               view.setText(String.valueOf(count));
               view.setTextColor(color);
               view.setCompoundDrawableTintList(ColorStateList.valueOf(color));
               view.setContentDescription(description.concat(". Open the unified PSK Reporter, POTA, SOTA, and WWFF spots map."));
               float alpha;
               if(enabled) {
                  alpha = 1.0F;
               } else {
                  // A disabled feed keeps the badge visible but dimmed.
                  alpha = 0.38F;
               }

               view.setAlpha(alpha);
            }
         }

         binding.panel.refreshOperatingView();
      }

   }

   /**
    * True only when a prepared message exists, is addressed to our own station callsign, and
    * equals the message composed for the selected index.
    */
   public boolean isActiveTarget() {
      TxAudioHost host = ((CqTransmitBridge)this.target).host;
      PreparedQso prepared = ((MainActivityBridge)host.bridge).activity.txCoordinator.slot.getValue();
      if(prepared != null && BelletoUtils.sameCallsign(prepared.target.callsign, ((MainActivityBridge)host.bridge).stationCallsign())) {
         String message = prepared.message;
         MainActivityBridge bridge = (MainActivityBridge)host.bridge;
         int index = bridge.selectedMessageIndex();
         if(TxCoordinator.sameMessage(message, bridge.activity.qsoSession.composeNext(index))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Never waits: if another thread holds the lock, it returns false and the action does not run.
    * The unlock is in finally, so an action that throws still releases the lock and its exception
    * propagates. The owning thread can re-enter.
    */
   public boolean tryRunLocked(Runnable action) {
      ReentrantLock lock = (ReentrantLock)this.target;
      if(!lock.tryLock()) {
         return false;
      } else {
         try {
            action.run();
         } finally {
            lock.unlock();
         }

         return true;
      }
   }

   @Override
   public String getLabel() {
      return ((CatalogData)this.target).label;
   }

   @Override
   public void logDiagnostic() {
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
   }

   @Override
   public boolean isReady() {
      // Always true, because isSupported always returns true.
      return isSupported();
   }

   public boolean isSupported() {
      return true;
   }

   /**
    * Saved station settings are written to preferences with apply, and the snapshot is then
    * applied. The callback's wrapper receives FALSE when activation restore is requested but the
    * controller is busy, the gate locked, the worker running or the clock host transmitting. It
    * receives TRUE when no restore is requested; otherwise the restore task reports later.
    */
   public void restoreSession(ConfigSnapshot snapshot, boolean restoreActivation, ActionConsumer callback) {
      StateBridge bridge = (StateBridge)this.target;
      ModeSettings settings = snapshot.config;
      // The settings hub, whose target is the preferences the station settings are kept in.
      RuntimeServiceHub runtime = bridge.host.bridge.activity.settings;
      if(settings != null) {
         ((SharedPreferences)runtime.target).edit().putString("callsign", settings.callsign).putString("grid", settings.grid).putString("operating_jurisdiction", settings.jurisdiction).putString("mode", settings.mode.name()).putInt("tx_offset_hz", settings.txOffsetHz).putBoolean("tx_offset_locked", settings.txOffsetLocked).putInt("cq_watchdog", settings.cqWatchdog).putInt("message_retry", settings.messageRetry).apply();
      }

      bridge.apply(snapshot, "operator-session-restore");
      ActionConsumer done = new ActionConsumer(16, this, callback);
      if(restoreActivation) {
         Activation activation = snapshot.activation;
         ActivationController controller = bridge.host.bridge.activity.activationController;
         MainActivityBridge host = (MainActivityBridge)controller.host;
         if(!controller.isBusy() && !isGateLocked(host.activity.txCoordinator) && !host.activity.txCoordinator.worker.running && !((ClockHost)host.activity.controllers.clockHost).isTransmitting()) {
            controller.active = true;
            ((SettingsTaskRunner)controller.detail).execute("activation-restore", new CloseoutTask(controller, activation, 0), new ActionConsumer(1, controller, done), null);
            return;
         }

         done.accept(Boolean.FALSE);
      } else {
         done.accept(Boolean.TRUE);
      }

   }

   public void retryExchange(String call) {
      QsoQueueManager manager = (QsoQueueManager)this.target;
      synchronized(manager) {
         RadioQso entry = manager.findEntryByCall(call);
         if(entry != null) {
            // The retry event is logged only when there was a count or tag to clear.
            if(entry.retryCount != 0 || "RETRY LIMIT".equals(entry.modeLabel)) {
               manager.logEvent(DecodeAction.RETRY);
            }

            entry.retryCount = 0;
            if("RETRY LIMIT".equals(entry.modeLabel)) {
               // The tag is replaced by the label derived from the entry's mode.
               entry.modeLabel = RadioQso.modeLabel(entry.mode);
            }

            ++manager.revision;
            manager.syncRemote(Clock.now.getAsLong());
         }

      }
   }

   /**
    * Resets the UI state, clears the pending log form text and empties the DT history under its
    * monitor, then redraws the QSO list and decodes.
    */
   public void resetLogState() {
      MainActivityBridge bridge = ((ActivityBinding)this.target).bridge;
      UiState uiState = bridge.activity.views.uiState;
      if(uiState != null) {
         uiState.reset();
      }

      MainActivity activity = bridge.activity;
      activity.views.logForm.pendingText = "";
      // The decode log's DT history was measured on the old clock: clearing it recentres the
      // accepted DT window on decodes taken after the change.
      DecodeHistory dtHistory = activity.spots.timingModel;
      synchronized(dtHistory) {
         dtHistory.entries.clear();
      }
      bridge.refreshQsoList();
      bridge.refreshDecodes();
   }

   public long currentTime() {
      return Clock.monotonicMillis();
   }

   /**
    * Does not start a sleep that would cross a deadline. Example: now 10000, point deadline 10400,
    * delay 500; 10000 > 9900, so PointDeadlineException is thrown without sleeping. Deadlines and
    * cancellation are checked again after waking, and an interrupt during sleep escapes through
    * sneakyThrow.
    */
   public void sleepChecked(long delay, long pointDeadline, long sweepDeadline, ActionDispatcher dispatcher) {
      try {
         this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
         long now = Clock.monotonicMillis();
         if(now > sweepDeadline - delay) {
            throw new SweepDeadlineException("The 75-second sweep deadline expired.");
         }

         if(now > pointDeadline - delay) {
            throw new PointDeadlineException("The rigid per-point deadline expired.");
         }

         Thread.sleep(delay);
         this.checkDeadlines(pointDeadline, sweepDeadline, dispatcher);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so the original exception is thrown unchanged while the compiler
    * treats T as unchecked. Callers write throw sneakyThrow(e) so flow analysis sees a throw.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
