/*
 * A Runnable that stores a kind code, a target, a payload and a boolean flag, and on run
 * dispatches on the kind to one follow-up job. The jobs are a TX offset lock change, stopping Club
 * Log uploads, logging a POTA message, switching the operating mode, backfilling book records,
 * reporting a pending-QSO discard, reporting an activation end, finishing an audio adjustment, or
 * running startup and saved-state restore. The constructors only store the four fields. The types
 * of target and payload depend on kind, so each kind must be paired with the objects its branch
 * casts to, or run throws ClassCastException. Kind 3 has its own constructor; every other kind,
 * including the values that fall to the default branch, uses one of the two general constructors.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class ModeChangeAction implements Runnable {
   /**
    * Selects the branch in run: 0 to 7 each have a case, and any other value falls to the startup
    * and restore branch.
    */
   public final int kind;
   /**
    * The object the chosen branch works on; its expected type is set by kind alone.
    */
   public final Object target;
   /**
    * Branch-specific switch: the locked state for kind 0, forget for kind 1, quiet for kind 2,
    * apply for kind 3, backfill for kind 4, discarded for kind 5, RX versus TX for kind 7, and
    * schedule-follow-up for the default branch.
    */
   public final boolean flag;
   /**
    * Branch-specific data, such as the blocked-result array, a request, a message, a mode, a
    * TextView, an exception or a saved Bundle.
    */
   public final Object payload;

   /**
    * General constructor with payload before flag; the values are stored exactly as given.
    */
   public ModeChangeAction(
      int kind,
      Object target,
      Object payload,
      boolean flag
   ) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.flag = flag;
   }

   /**
    * Stores the same four fields as the first constructor but takes a Serializable payload and
    * kind last, so the two argument orders must not be mixed up.
    */
   public ModeChangeAction(
      Object target,
      Serializable payload,
      boolean flag,
      int kind
   ) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.flag = flag;
   }

   /**
    * Fixed to kind 3; flag decides whether the given mode is applied at all.
    */
   public ModeChangeAction(boolean flag, MainActivityBridge target, FtMode payload) {
      this.kind = 3;
      this.flag = flag;
      this.target = target;
      this.payload = payload;
   }

   /**
    * Kind 7 handler. Target is a RadioDeviceController whose controller is the bridge, payload is
    * an Exception or null, and flag is true for RX. It disables the button group for that
    * direction and resumes operating. A toast appears only when an error was passed, e.g. an RX
    * failure with message "timeout" shows "RX audio adjustment failed: timeout"; a null message is
    * appended as the text "null".
    */
   private final void finishAudioAdjustment() {
      RadioDeviceController host = (RadioDeviceController)this.target;
      Throwable error = (Exception)this.payload;
      MainActivityBridge holder = (MainActivityBridge)host.controller;
      boolean rx = this.flag;
      if (rx) {
         holder.setPrimaryButtonsEnabled(false);
      } else {
         holder.setSecondaryButtonsEnabled(false);
      }

      // Operating resumes whether or not the adjustment failed; the error only adds a toast.
      holder.resumeOperating();
      if (error != null) {
         String direction;
         if (rx) {
            direction = "RX";
         } else {
            direction = "TX";
         }

         String message = error.getMessage();
         StringBuilder builder = new StringBuilder();
         builder.append(direction);
         builder.append(" audio adjustment failed: ");
         builder.append(message);
         holder.showToast(builder.toString(), true);
      }
   }

   /**
    * Each case casts target and payload to the types its kind expects; the default branch has no
    * break but is last, so nothing follows it.
    */
   @Override
   public final void run() {
      switch (this.kind) {
         // Kind 0: payload is a one-element boolean array used as an out-parameter. While a
         // transmission is in progress, blocked[0] is set to true and nothing is submitted, so
         // whoever holds the array can read back that the lock change was refused.
         case 0: {
            OffsetControl logger = (OffsetControl)this.target;
            boolean[] blocked = (boolean[])this.payload;
            boolean locked = this.flag;
            if (((TransmitTracker) logger.bridge.activity.txState.second).isTransmitting()) {
               blocked[0] = true;
               return;
            }

            // When not transmitting, a single PhaseInfo carrying the locked flag is submitted
            // under the label "TX offset lock change"; blocked[0] is left as it was.
            logger.submitChanges("TX offset lock change", Collections.singletonList(new PhaseInfo(2, 0, locked)), true);
            break;
         }
         // Kind 1: flag asks to forget the saved credentials as well as stop uploads; payload is a
         // request object that is only handed on to the UI update.
         case 1: {
            ClubLogPanel host = (ClubLogPanel)this.target;
            boolean forget = this.flag;
            Object request = this.payload;
            ClubLogUploader session = host.clubLog;
            CommandQueue queue = session.appLogger;
            SettingsStore config = session.settingsStore;
            // Storing the key, cancelling uploads and removing credentials all happen under the
            // shared upload lock, released in finally.
            ReentrantLock lock = ClubLogUploader.uploadLock;
            lock.lock();

            boolean stopped;
            try {
               try {
                  // keeps GeneralSecurityException catchable below
                  if (false) {
                     throw (GeneralSecurityException) null;
                  }
                  // When this call returns false, no work is cancelled and the outcome is reported
                  // as not stopped.
                  if (config.recordDeliveryFailure("")) {
                     session.cancelWork();
                     // stopped is false only when forget was requested and clearing the
                     // credentials failed. Without forget it is true once the work is cancelled.
                     // Example: forget true and clearing returns false gives stopped false, and a
                     // warning is queued.
                     stopped = forget && !config.clearClublogCredentials() ? false : true;
                     // Status is refreshed after cancelling and before any warning, still inside
                     // the lock.
                     session.refreshStatus();
                     if (!stopped) {
                        queue.warn(
                           "ClubLog uploads stopped, but saved credentials could not be removed. Try Forget again."
                        );
                     }
                  } else {
                     stopped = false;
                  }
               } catch (RuntimeException | LinkageError | GeneralSecurityException error) {
                  // Any runtime, linkage or security failure reports not stopped and logs only the
                  // exception's simple class name, not its message.
                  stopped = false;
                  queue.log("CLUBLOG|event=STOP_FAILED|error=".concat(error.getClass().getSimpleName()));
               }
            } finally {
               lock.unlock();
            }

            // The outcome, together with the original request and forget flag, is posted to the UI
            // thread only after the upload lock has been released.
            host.context.runOnUiThread(new ForgetStopUpdate(host, request, stopped, forget));
            break;
         }
         // Kind 2: the message is always logged through the dispatcher. A long toast is added only
         // when quiet is false and the message starts with "POTA QRT failed"; a null message is
         // logged but never toasted.
         case 2: {
            MainActivity activity = (MainActivity)this.target;
            String message = (String)this.payload;
            boolean quiet = this.flag;
            ((ActivityBinding) activity.services.dispatcher).log(message);
            if (!quiet && message != null && message.startsWith("POTA QRT failed")) {
               Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
            break;
         }
         // Kind 3: when apply is false, nothing happens. Otherwise any pending tune is asked to
         // stop with the reason "Mode change" before the mode switch starts.
         case 3: {
            boolean apply = this.flag;
            MainActivityBridge holder = (MainActivityBridge)this.target;
            FtMode mode = (FtMode)this.payload;
            if (apply) {
               // The bridge reached through the activity's app logger does the work; the holder in
               // target only leads to it.
               MainActivityBridge logHolder = (MainActivityBridge)((AppLogger)holder.activity.components.logger).bridge;
               // A null pending tune skips the stop request.
               if (logHolder.pendingTune() != null) {
                  logHolder.pendingTune().requestStop("Mode change");
               }

               // The bridge's mode switch takes the mode controller's locks and runs the change
               // phases; the band stays as it is.
               logHolder.changeOperatingMode(mode, false);
            }
            break;
         }
         // Kind 4: flag selects backfill and payload is the TextView that receives the outcome.
         // The book is opened and processed under the books monitor; when no book opens, zero
         // records count as added.
         case 4: {
            RadioSnapshot2 snapshot = (RadioSnapshot2)this.target;
            boolean backfill = this.flag;
            TextView label = (TextView)this.payload;
            QsoSyncManager sync = (QsoSyncManager)snapshot.syncController;
            // The current time is taken once, before the lock, and passed into the batch.
            long now = ((SyncFeedback)snapshot.feedback).owner.nowMillis();
            LocalBookHolder books = (LocalBookHolder)sync.lotwSpots;
            int added;
            synchronized (books) {
               LocalBook book = books.store.openBook();
               if (book == null) {
                  added = 0;
               } else {
                  // One-element counter that BatchTask fills; added is read from it as soon as
                  // runBatch returns.
                  int[] counter = new int[]{0};
                  Scheduler scheduler = books.scheduler;
                  BatchTask task = new BatchTask(books, book, backfill, now, counter);
                  scheduler.runBatch(new StoreTask(7, task));
                  added = counter[0];
               }
            }

            // QRZ state is refreshed whether or not anything was added; a QRZ sync tagged
            // "backfill" is scheduled only when added is positive.
            sync.refreshQrzState();
            if (added > 0) {
               sync.scheduleQrzSync("backfill");
            }

            SyncFeedback feedback = (SyncFeedback)snapshot.feedback;
            // The added count reaches the label through a DeferredAction run on the UI side.
            DeferredAction action = new DeferredAction(snapshot, label, added, 9);
            feedback.owner.runOnUi(action);
            break;
         }
         case 5: {
            // The QSO-completion controller that removed the pending record (ResultHandler 12).
            QsoCompletionController session = (QsoCompletionController)this.target;
            // Kind 5: flag true means the pending record was discarded, and payload is the pending
            // descriptor holding its record.
            boolean discarded = this.flag;
            Descriptor pending = (Descriptor)this.payload;
            MainActivityBridge holder = session.callback;
            if (discarded) {
               // The callsign is handed to releaseCallIfIdle only after a successful discard.
               // After a failed discard the record stays pending for a retry.
               session.releaseCallIfIdle(pending.record.callsign);
            }

            String message;
            if (discarded) {
               StringBuilder builder = new StringBuilder("Pending QSO discarded without logging: ");
               builder.append(pending.record.callsign);
               message = builder.toString();
            } else {
               message = CodeUtils.appendTwo(new StringBuilder("Could not discard pending QSO with "), pending.record.callsign, "; it remains available to retry.");
            }

            // In both outcomes the message is shown and the pending list is refreshed.
            holder.showMessage(message);
            holder.refreshPending();
            break;
         }
         // Kind 6: payload is the end reason, and flag true skips the report entirely.
         case 6: {
            AppLogger logger = (AppLogger)this.target;
            String reason = (String)this.payload;
            boolean ended = this.flag;
            MainActivity activity = logger.bridge.activity;
            if (!ended) {
               // The session reported is the ending activation's own.
               Activation current = ((ActivityBinding) activity.controllers.ui).currentActivation();
               // With no current activation, reportEnd gets a null activation and an empty session
               // id; the "operator-ended" tag is always the same.
               activity.activationReporter
                  .reportEnd(current, current == null ? "" : current.sessionId, reason, "operator-ended");
            }
            break;
         }
         case 7:
            // Kind 7 work lives in its own method.
            this.finishAudioAdjustment();
            break;
         default: {
            // Any other kind: target is the PermissionSequence, payload is the saved-instance
            // Bundle (possibly null), and flag asks for a follow-up SessionTask. Startup work runs
            // at most once per coordinator, while the follow-up and the saved-state restore below
            // run on every call.
            PermissionSequence coordinator = (PermissionSequence)this.target;
            boolean scheduleFollowUp = this.flag;
            Bundle state = (Bundle)this.payload;
            ActivitySession session = coordinator.host;
            // one-time startup work, skipped once started or destroyed
            if (!coordinator.closed && !coordinator.startupRun) {
               // startupRun is set before any step, so an exception later in this block still
               // prevents a second run.
               coordinator.startupRun = true;

               // A failure to log the startup line is swallowed so it cannot stop the rest of
               // startup.
               try {
                  ((ActivityBinding) session.activity.services.dispatcher).log("BelleTo startup: appVersion=0.4.198 versionCode=4198 package=app.belleto.app buildType=field");
               } catch (RuntimeException | LinkageError ignored) {
               }

               // The stall monitor starts only if it is not already active. Its frame and report
               // timestamps are zeroed before the frame callback is posted, so old values are not
               // carried in.
               ThermalStallMonitor monitor = session.activity.thermalStallMonitor;
               if (!monitor.active) {
                  monitor.active = true;
                  monitor.lastFrameNanos = 0L;
                  monitor.lastReportNanos = 0L;
                  Choreographer.getInstance().postFrameCallback(monitor);
               }

               // With audio permission, audio starts now. Otherwise, if the system also reports
               // RECORD_AUDIO as not granted, the permission holder is marked enabled and its
               // picker launcher runs.
               if (((ActivityBinding) coordinator.host.activity.services.dispatcher).hasAudioPermission()) {
                  coordinator.startAudio();
               } else {
                  ServiceStatus permission = coordinator.host.activity.audioPermission;
                  if (((Activity)permission.items).checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                     permission.enabled = true;
                     ((PickerLauncher)permission.owner).run();
                  }
               }

               // The initial online state is read and the matching callback fires with source
               // "startup" before the default network callback is registered. A callback is
               // created only while none is stored, and a registration error is logged without
               // stopping startup.
               ConnectivityMonitor internet = coordinator.host.activity.internetMonitor;
               if (internet != null) {
                  internet.online = ((ActivityBinding) internet.services.network).isOnline();
                  if (internet.online) {
                     internet.onOnline("startup");
                  } else {
                     internet.onOffline("startup");
                  }

                  ConnectivityManager manager = (ConnectivityManager)internet.context.getSystemService("connectivity");
                  if (manager != null && internet.networkCallback == null) {
                     OwnerRef callback = internet.networkCallback = new OwnerRef(3, internet);

                     try {
                        manager.registerDefaultNetworkCallback(callback);
                     } catch (RuntimeException error) {
                        internet.bridge.log("Internet monitor registration failed: " + error.getMessage());
                     }
                  }
               }

               // Catalog entries start once, under the catalog monitor. started is set before the
               // loop, so later calls skip it, and a closed catalog is not started.
               CatalogSession catalogs = coordinator.host.activity.catalog;
               synchronized (catalogs) {
                  if (!catalogs.started && !catalogs.closed) {
                     catalogs.started = true;
                     for (ClosableBundle entry : (List<ClosableBundle>)catalogs.entries) {
                        try {
                           // Each entry is started by its onRelease runnable; a failure in one
                           // entry is reported and the loop moves on to the next.
                           entry.onRelease.run();
                        } catch (RuntimeException | LinkageError failure) {
                           StringBuilder builder = new StringBuilder();
                           builder.append(entry.holder.describe().displayName);
                           builder.append(" activation catalog could not start: ");
                           String message = failure.getMessage();
                           String detail;
                           // The detail is the trimmed message, or the exception's simple class
                           // name when the message is null or blank. E.g. the message "  timeout "
                           // gives "<name> activation catalog could not start: timeout".
                           if (message != null && !message.trim().isEmpty()) {
                              detail = message.trim();
                           } else {
                              detail = failure.getClass().getSimpleName();
                           }

                           builder.append(detail);
                           String text = builder.toString();

                           try {
                              // A failing error sink is swallowed so the remaining entries still
                              // start.
                              catalogs.errorSink.accept(text);
                           } catch (RuntimeException | LinkageError ignored) {
                           }
                        }
                     }
                  }
               }

               // The QRZ, Club Log and LoTW startup syncs, in that order (the bridge's startup
               // uploads).
               ((ActivityBinding) coordinator.host.activity.controllers.ui).bridge.startBackgroundUploads();

               // Both pollers and the spot poller start here without a guard of their own. The
               // gate is scheduled with zero delay only when it exists and its started flag is
               // still false.
               PollerPair pollers = coordinator.host.activity.pollers;
               pollers.primary.start();
               pollers.secondary.start();
               coordinator.host.activity.spotPoller.start();
               Gate gate = coordinator.host.activity.gateHost.gate;
               if (gate != null && !gate.started) {
                  gate.started = true;
                  gate.schedule(0L);
               }

               // On API 29 and up, only the call that atomically flips the shared pending-init
               // flag from true to false runs StartupHelper.initialize; below API 29 nothing is
               // initialized here.
               if (Build.VERSION.SDK_INT >= 29) {
                  if (GlobalFlags.pendingInit.compareAndSet(true, false)) {
                     StartupHelper.initialize();
                  }
               } else {
                  AtomicBoolean pendingInit = GlobalFlags.pendingInit;
               }

               // Reported as fully drawn after the startup services start and before the restore
               // prompt is built.
               coordinator.host.activity.reportFullyDrawn();
               // A restore dialog appears only when a saved snapshot loads and either the station
               // callsign should be offered or the saved QSO target is busy. Any exception while
               // building it is logged as "Restore prompt failed" and swallowed.
               RestorePrompt prompt = coordinator.host.activity.restorePrompt;
               if (prompt != null) {
                  Context context = (Activity)prompt.activity;
                  RadioPanelController controller = (RadioPanelController)prompt.controller;

                  try {
                     MainActivityBridge bridge = controller.host.host;
                     ConfigSnapshot snapshot = controller.loadSavedState(bridge.getClockMillis());
                     if (snapshot != null) {
                        controller.restoreLocalHistory(snapshot, "startup");
                        boolean offerStation;
                        // offerStation is true only when the snapshot has a callsign and the
                        // station currently has none.
                        if (!snapshot.config.callsign.isEmpty() && bridge.stationCallsign().isEmpty()) {
                           offerStation = true;
                        } else {
                           offerStation = false;
                        }

                        // The listener resets only if the activation state has not moved on since.
                        long stateRevision = coordinator.host.activity.activationStore.state.getSnapshot().timestamp;
                        String savedCall = snapshot.config.callsign;
                        boolean promptStation = !bridge.stationCallsign().isEmpty()
                              && bridge.stationCallsign().equalsIgnoreCase(savedCall)
                           ? false
                           : offerStation;
                        WorkspacePage target = snapshot.session;
                        boolean hasTarget;
                        // hasTarget is true only for a saved target whose isBusy returns true.
                        if (target != null) {
                           hasTarget = target.isBusy();
                        } else {
                           hasTarget = false;
                        }

                        if (promptStation || hasTarget) {
                           AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.session_restore_title);
                           StringBuilder message = new StringBuilder();
                           // The message is the restore text with the formatted snapshot revision,
                           // a blank line, then the target summary or "QSO: no target".
                           message.append(context.getString(R.string.session_restore_message, SourceDates.format(snapshot.revision)));
                           message.append("\n\n");
                           // The saved session's retry limit, against which its summary counts attempts.
                           int messageRetry = snapshot.config.messageRetry;
                           WorkspacePage savedTarget = snapshot.session;
                           String targetText;
                           if (savedTarget != null) {
                              OperatorProfile qso = savedTarget.profile;
                              // The saved target is loaded into a QSO state of its own and summarized.
                              QsoSession3 formatter = new QsoSession3();
                              formatter.restore(qso);
                              targetText = formatter.summarize(messageRetry);
                           } else {
                              targetText = "QSO: no target";
                           }

                           message.append(targetText);
                           // The Restore listener receives the prompt, the snapshot, offerStation
                           // and the state revision read earlier. Ignore has no listener, so it
                           // just dismisses the dialog.
                           builder.setMessage(message.toString()).setPositiveButton(R.string.action_restore, new RestoreClickListener(prompt, snapshot, offerStation, stateRevision)).setNegativeButton(R.string.session_ignore, null).create().show();
                        }
                     }
                  } catch (Exception error) {
                     String text = "Restore prompt failed: " + error.getMessage();
                     controller.host.host.log(text);
                  }
               }
            }

            // The follow-up task is enqueued whenever the flag is set, even when the startup block
            // was skipped.
            if (scheduleFollowUp) {
               ActivitySession followUpSession = coordinator.host;
               SessionTask task = new SessionTask(2, followUpSession);
               ((ActivityBinding) followUpSession.activity.controllers.ui).enqueue(task);
            }

            MainActivity activity = coordinator.host.activity;
            // The manual QSO form is restored on every call; with a null state, or no saved form
            // entry, the view's form is set to null.
            LogbookView manualQso = activity.views.manualQso;
            if (manualQso != null) {
               Bundle form;
               if (state == null) {
                  form = null;
               } else {
                  form = state.getBundle("manual_qso_form");
               }

               ManualQsoForm restored;
               if (form != null) {
                  StationContext activityContext;
                  try {
                     ProgramId program = null;
                     // An unparsable program leaves program null, which gives Activation.none()
                     // below instead of failing.
                     try {
                        program = ProgramId.parse(form.getString("activity_program", ""));
                     } catch (IllegalArgumentException ignored) {
                     }

                     ArrayList<ActivationReference> references = new ArrayList<>();
                     ArrayList savedReferences = form.getParcelableArrayList("activity_references");
                     if (savedReferences != null) {
                        int size = savedReferences.size();
                        for (int i = 0; i < size; i++) {
                           Bundle reference = (Bundle)savedReferences.get(i);
                           String programName = reference.getString("program", "");
                           ProgramId referenceProgram = null;
                           try {
                              referenceProgram = ProgramId.parse(programName);
                           } catch (IllegalArgumentException ignored) {
                           }

                           String code = reference.getString("reference", "");
                           String name = reference.getString("name", "");
                           // Missing coordinates default to NaN. A missing ordinal defaults to the
                           // entry's position, e.g. the third saved reference gets 2.
                           double latitude = reference.getDouble("latitude", Double.NaN);
                           double longitude = reference.getDouble("longitude", Double.NaN);
                           String jurisdiction = reference.getString("jurisdiction", "");
                           // An unknown verification or origin name makes valueOf throw
                           // IllegalArgumentException. The catch below then nulls the whole
                           // station context, so the form is dropped.
                           ActivationStatus verification = ActivationStatus.valueOf(reference.getString("verification", "UNVERIFIED"));
                           String provenance = reference.getString("provenance", "");
                           QsoOrigin origin = QsoOrigin.valueOf(reference.getString("origin", "MANUAL"));
                           int ordinal = reference.getInt("ordinal", references.size());
                           references.add(
                              new ActivationReference(referenceProgram, code, name, latitude, longitude, jurisdiction, verification, provenance, origin, ordinal)
                           );
                        }
                     }

                     Activation activation;
                     if (program == null) {
                        activation = Activation.none();
                     } else {
                        String activityId = form.getString("activity_id", "");
                        // Missing long and boolean keys read as 0 and false.
                        long start = form.getLong("activity_start");
                        long end = form.getLong("activity_end");
                        boolean comment = form.getBoolean("activity_comment");
                        boolean qrz = form.getBoolean("activity_qrz");
                        boolean qrzSet = form.getBoolean("activity_qrz_set");
                        activation = new Activation(activityId, program, references, start, end, comment, qrz, qrzSet);
                     }

                     String stationCall = form.getString("station_call", "");
                     String stationGrid = form.getString("station_grid", "");
                     long openedAt = form.getLong("opened_at");
                     activityContext = new StationContext(activation, stationCall, stationGrid, null, "", openedAt);
                  } catch (IllegalArgumentException error) {
                     activityContext = null;
                  }

                  RadioMode mode = RadioMode.parseOrNull(form.getString("mode", ""));
                  String bandName = form.getString("band", "");

                  Band band = null;
                  try {
                     band = Band.valueOf(bandName);
                  } catch (IllegalArgumentException ignored) {
                  }

                  // The form is rebuilt only when the station context, mode and band all parsed;
                  // otherwise the saved form is dropped.
                  if (activityContext != null && mode != null && band != null) {
                     LinkedHashMap<ProgramId, String> programReferences = new LinkedHashMap<>();
                     ArrayList<String> programs = form.getStringArrayList("programs");
                     ArrayList<String> programCodes = form.getStringArrayList("references");
                     if (programs != null && programCodes != null) {
                        // Programs and codes are paired by index up to the shorter list, and an
                        // unparsable program drops its pair. A repeated program keeps its first
                        // position in the LinkedHashMap but takes the last code.
                        for (int i = 0; i < Math.min(programs.size(), programCodes.size()); ++i) {
                           String programName = programs.get(i);
                           ProgramId parsed = null;
                           try {
                              parsed = ProgramId.parse(programName);
                           } catch (IllegalArgumentException ignored) {
                           }

                           if (parsed != null) {
                              programReferences.put(parsed, (String)programCodes.get(i));
                           }
                        }
                     }

                     String submissionId = form.getString("submission_id", "");
                     String callsign = form.getString("callsign", "");
                     String startDate = form.getString("start_date", "");
                     String startTime = form.getString("start_time", "");
                     String endDate = form.getString("end_date", "");
                     String endTime = form.getString("end_time", "");
                     String frequency = form.getString("frequency", "");
                     String grid = form.getString("grid", "");
                     String sent = form.getString("sent", "");
                     String received = form.getString("received", "");
                     String contactState = form.getString("contact_state", "");
                     String contactCountry = form.getString("contact_country", "");
                     String contactDxcc = form.getString("contact_dxcc", "");
                     String contactCounty = form.getString("contact_county", "");
                     boolean sentEdited = form.getBoolean("sent_edited");
                     boolean receivedEdited = form.getBoolean("received_edited");
                     boolean endEdited = form.getBoolean("end_edited");
                     boolean stateEdited = form.getBoolean("state_edited");
                     boolean startEdited = form.getBoolean("start_edited");
                     restored = new ManualQsoForm(
                        activityContext,
                        submissionId,
                        callsign,
                        startDate,
                        startTime,
                        endDate,
                        endTime,
                        mode,
                        band,
                        frequency,
                        grid,
                        sent,
                        received,
                        contactState,
                        contactCountry,
                        contactDxcc,
                        contactCounty,
                        programReferences,
                        sentEdited,
                        receivedEdited,
                        endEdited,
                        stateEdited,
                        startEdited
                     );
                  } else {
                     restored = null;
                  }
               } else {
                  restored = null;
               }

               manualQso.form = restored;
               boolean logbookPage;
               // logbookPage is true only when the saved workspace showed the LOGBOOK destination
               // on its DESTINATION page.
               if (state != null && "LOGBOOK".equals(state.getString("workspace.destination")) && "DESTINATION".equals(state.getString("workspace.page"))) {
                  logbookPage = true;
               } else {
                  logbookPage = false;
               }

               // The form is reopened only when one was restored, the logbook page was not the
               // saved view, and no manual-QSO task is active.
               if (manualQso.form != null && !logbookPage && !((ScopedTasks)manualQso.tasks).isActive()) {
                  manualQso.open(false);
               }
            }

            WorkspaceController workspace = activity.views.workspace;
            // Workspace restore needs both a workspace and a saved state; otherwise nothing below
            // runs.
            if (workspace != null && state != null) {
               // A tab index is restored for every page type and every value from enumValues(2),
               // under keys such as "workspace.tab.OPERATE.<destination name>"; missing keys give
               // 0.
               for (PageType pageType : PageType.values()) {
                  for (int tab : CodeUtils.enumValues(2)) {
                     StringBuilder builder = new StringBuilder();
                     builder.append(pageType.name());
                     builder.append(".");
                     builder.append(RadioUtil.destinationName(tab));
                     String key = builder.toString();
                     workspace.tabs.put(key, state.getInt("workspace.tab.".concat(key), 0));
                  }
               }

               // The filter is restored where MainActivity saved it from: the filter chooser's state.
               FilterPanel spots = (FilterPanel) workspace.filterSource.panel;

               try {
                  // An unknown filter name leaves the current filter in place; spots are refreshed
                  // either way.
                  TrafficFilter filter = TrafficFilter.valueOf(state.getString("workspace.filter", "ALL"));
                  ((LocalCacheStore) spots.selection).delegate = filter;
               } catch (IllegalArgumentException ignored) {
               }

               ((RuntimeServiceHub) activity.components.services).refreshSpots();

               try {
                  // An unknown destination or return name makes PageType.valueOf throw, which
                  // skips navigation without error.
                  PageType destination = PageType.valueOf(state.getString("workspace.destination", "OPERATE"));
                  // The waterfall flag turns a saved OPERATE destination into WATERFALL.
                  if (destination == PageType.OPERATE && state.getBoolean("workspace.waterfall")) {
                     destination = PageType.WATERFALL;
                  }

                  String pageName = state.getString("workspace.page", "DESTINATION");
                  // The operating-settings page is restored by showing the EXCHANGE panel instead
                  // of navigating.
                  if ("OPERATING_SETTINGS".equals(pageName)) {
                     workspace.showPanel(WorkspacePanel.EXCHANGE);
                  } else {
                     PageType spotsPage = PageType.SPOTS;
                     // A saved SPOTS destination or a set spots flag navigates to SPOTS page 1 and
                     // carries where to return. Example: OPERATE with the spots flag returns to
                     // OPERATE on the saved page, while SPOTS returns to "workspace.spots.return",
                     // default OPERATE.
                     if (destination != spotsPage && !state.getBoolean("workspace.spots")) {
                        workspace.navigate(destination, RadioUtil.parsePageKind(pageName), new DismissChecker());
                     } else {
                        PageType returnTo;
                        if (destination == spotsPage) {
                           returnTo = PageType.valueOf(state.getString("workspace.spots.return", "OPERATE"));
                        } else {
                           returnTo = destination;
                        }

                        int returnPage;
                        if (destination == spotsPage) {
                           returnPage = RadioUtil.parsePageKind(state.getString("workspace.spots.returnPage", "DESTINATION"));
                        } else {
                           returnPage = RadioUtil.parsePageKind(pageName);
                        }

                        workspace.navigate(spotsPage, 1, new DeferredAction(workspace, returnTo, returnPage, 14));
                     }
                  }
               } catch (IllegalArgumentException ignored) {
               }

               View[] fields = activity.views.settingsDraft.fields;
               ArrayList<String> draft = state.getStringArrayList("workspace.settingsDraft");
               // Draft values are applied only when the saved list has exactly as many entries as
               // there are fields, matched by position.
               if (draft != null && draft.size() == fields.length) {
                  for (int i = 0; i < fields.length; ++i) {
                     View view = fields[i];
                     String value = draft.get(i);
                     // Null values and values over 512 characters are skipped. A non-numeric value
                     // for a SeekBar or Spinner is ignored for that field only.
                     if (value != null && value.length() <= 512) {
                        try {
                           // CompoundButton is tested before TextView because it is a TextView
                           // subclass, so a checkbox gets setChecked rather than setText.
                           // parseBoolean reads anything but "true" in any case as false.
                           if (view instanceof CompoundButton) {
                              ((CompoundButton)view).setChecked(Boolean.parseBoolean(value));
                           } else if (view instanceof SeekBar) {
                              ((SeekBar)view).setProgress(Integer.parseInt(value));
                           } else if (view instanceof Spinner) {
                              ((Spinner)view).setSelection(Integer.parseInt(value));
                           } else if (view instanceof TextView) {
                              ((TextView)view).setText(value);
                           }
                        } catch (NumberFormatException ignored) {
                        }
                     }
                  }
               }
            }
         }
      }

   }
}
