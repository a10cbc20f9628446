/*
 * Runs one of many small deferred actions, chosen by kind, against a receiver object and one
 * argument fixed at construction, so a single Runnable type can be posted to executors, handlers
 * or the UI thread. run() switches on kind and casts receiver and argument to the types that
 * action expects, so the kind and the argument types must agree, or run() fails with a
 * ClassCastException. The actions include bumping a settings generation counter, staging a
 * database restore file, relaying log and status text, and releasing a map view. Others react to
 * USB attach, detach and permission broadcasts, advance QSO completion and transmit state, and do
 * batch writes and reconciliation in the QSO log database. The task keeps no state beyond its
 * three final fields, and every effect lands on objects reached through the receiver. The three
 * longest actions sit in private helpers: RX decision timing logging, the legacy reference file
 * import with its cache reload, and USB permission handling.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.widget.TextView;

import app.belleto.app.LocalCacheDatabase;
import app.belleto.app.MainActivity;
import app.belleto.app.OperatorDataDatabase_Impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Instances are immutable, so one task can be posted, and run more than once, without sharing
 * mutable state of its own.
 */
public final class RadioTask implements Runnable {
   // Selects which task run() performs.
   public final int kind;
   /**
    * The object the action works on. Its runtime type depends on kind, for example a
    * QsoLogRepository for kinds 23 to 28 and for the default branch.
    */
   public final Object receiver;
   /**
    * The single input for the action, such as a String, Uri, Intent, Throwable or a data holder.
    * Some kinds accept null here and check for it.
    */
   public final Object argument;

   /**
    * The tag is not stored (callers pass null). It only selects this overload, which always
    * builds a kind-0 task.
    */
   public RadioTask(RuntimeServiceHub hub, Consumer callback, Void tag) {
      this.kind = 0;
      this.receiver = hub;
      this.argument = callback;
   }

   /**
    * No check ties kind to the types of receiver and argument. A mismatch only shows up as a
    * ClassCastException when run() casts.
    */
   public RadioTask(int kind, Object receiver, Object argument) {
      this.kind = kind;
      this.receiver = receiver;
      this.argument = argument;
   }

   @Override
   public void run() {
      // Any kind outside 0 to 28 falls to the default branch, which treats the receiver as a
      // QsoLogRepository and the argument as a QsoRecord2.
      switch (this.kind) {
         case 0: {
            RuntimeServiceHub hub = (RuntimeServiceHub)this.receiver;
            Consumer callback = (Consumer)this.argument;
            SharedPreferences preferences = (SharedPreferences)hub.target;
            // A missing counter reads as 0. If the stored value is 4, the commit below writes 5.
            // The counter is only incremented, and its purpose is the durable write that commit()
            // performs synchronously.
            long generation = preferences.getLong("station_settings_flush_generation", 0L);
            Outcome outcome;
            // commit() blocks until the preferences are written and reports success. A false
            // result becomes a failure Outcome carrying the IllegalStateException rather than a
            // thrown exception, so the callback is reached on both paths.
            if (preferences.edit().putLong("station_settings_flush_generation", generation + 1L).commit()) {
               outcome = new Outcome();
            } else {
               IllegalStateException error = new IllegalStateException("Operating settings could not be saved durably.");
               outcome = new Outcome(error);
            }

            callback.accept(outcome);
            break;
         }
         case 1: {
            DatabaseTransfer transfer = (DatabaseTransfer)this.receiver;
            Uri uri = (Uri)this.argument;
            Activity activity = transfer.activity;
            File stagedFile = null;
            try {
               // The fixed database name is used only to find the app's database directory. The
               // staged file is created beside it, which lets the cleanup below remove it with
               // deleteDatabase.
               File parentFile = activity.getDatabasePath("operator-restore.db").getParentFile();
               // The directory must already exist or be creatable. Otherwise the IOException goes
               // to the catch below, where stagedFile is still null, so nothing is deleted.
               if (parentFile == null || !parentFile.isDirectory() && !parentFile.mkdirs()) {
                  throw new IOException("Database staging directory is unavailable.");
               }

               // createTempFile gives a unique name, so concurrent or leftover restores do not
               // collide on the staged copy.
               stagedFile = File.createTempFile("operator-restore-", ".db", parentFile);
               try (InputStream input = activity.getContentResolver().openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(stagedFile)) {
                  // The ContentResolver can return null for an unavailable Uri. The check sits
                  // inside the try-with-resources, so the already opened output stream is still
                  // closed.
                  if (input == null) {
                     throw new IOException("Selected backup is unavailable.");
                  }

                  // The copy is capped at 536870912 bytes (512 MiB). A larger backup ends in an
                  // exception, and the staged file is then deleted.
                  DatabaseTransfer.copyWithLimit(input, output, 536870912L);
                  // sync() forces the copied bytes to storage before the file is checkpointed and
                  // handed on, so a crash after this point cannot leave a partly written staged
                  // file that looks complete.
                  output.getFD().sync();
               }

               Clock.markCheckpoint(activity, stagedFile);
               // The staged file is handed to the next step on the UI thread. From here that task,
               // not this one, is responsible for the file.
               activity.runOnUiThread(new StagedRestoreTask(transfer, stagedFile, 1));
            } catch (IOException | RuntimeException | LinkageError error) {
               if (stagedFile != null) {
                  // deleteDatabase takes a bare name and resolves it in the database directory,
                  // which is where the staged file was created.
                  activity.deleteDatabase(stagedFile.getName());
               }

               // The failure is shown on the UI thread, and only after the staged file has been
               // removed.
               activity.runOnUiThread(new DatabaseErrorNotifier(transfer, error, 0));
            }
            break;
         }
         case 2: {
            ActivityBinding binding = (ActivityBinding)this.receiver;
            binding.bridge.logMessage((String)this.argument);
            break;
         }
         case 3: {
            DiagnosticMenu menu = (DiagnosticMenu)this.receiver;
            MapView view = (MapView)this.argument;
            // firstCloseable is always cleared. secondCloseable is cleared only if it still refers
            // to this view, so a view that replaced it in the meantime is left in place.
            menu.firstCloseable = null;
            if (menu.secondCloseable == view) {
               menu.secondCloseable = null;
            }

            try {
               // A failing release is swallowed, because the references above have already been
               // dropped and the view is not retried.
               view.release();
            } catch (RuntimeException | LinkageError ignored) {
            }
            break;
         }
         case 4: {
            TaskExecutor processor = (TaskExecutor)this.receiver;
            WorkGenerationalId workId = (WorkGenerationalId)this.argument;
            ArrayList listeners;
            synchronized (processor.lock) {
               // The listeners are copied under the lock, and the callbacks below run on the copy
               // after the lock is released. Listeners can therefore add or remove themselves
               // during notification without a ConcurrentModificationException, and no callback
               // runs while the lock is held.
               listeners = new ArrayList<>(processor.listeners);
            }

            int size = listeners.size();

            // Every listener present at the time of the copy receives the work id with false.
            for (int i = 0; i < size; ++i) {
               ((Callback)listeners.get(i)).onResult(workId, false);
            }
            break;
         }
         case 5: {
            MqttClient client = (MqttClient)this.receiver;
            Throwable failure = (Throwable)this.argument;
            LogbookRepository repository = client.handler;
            // The message is derived from the failure here, while the active client is read from
            // the AtomicReference only when the task runs. The posted task therefore sees the
            // current client, which may differ from the one that failed.
            String message = MqttClient.messageOf(failure);
            MqttClient current = (MqttClient)((AtomicReference)repository.store).get();
            ((RadioLogger)repository.sessionKey).worker.post(new MonitorTask(repository, (String)repository.settings, current, message, 0));
            break;
         }
         case 6: {
            MqttClient client = (MqttClient)this.receiver;
            SpotMessage spot = (SpotMessage)this.argument;
            LogbookRepository repository = client.handler;
            // As in kind 5, the current client is read when the task runs, and the spot is handed
            // to the worker handler with it.
            MqttClient current = (MqttClient)((AtomicReference)repository.store).get();
            ((RadioLogger)repository.sessionKey).worker.post(new BackgroundTask(repository, (String)repository.settings, current, spot, 1));
            break;
         }
         case 7:
            ((GuardedConsumer)this.receiver).accept((String)this.argument);
            break;
         case 8: {
            HistoryImporter importer = (HistoryImporter)this.receiver;
            String text = (String)this.argument;
            RuntimeServiceHub hub = (RuntimeServiceHub)importer.context;
            ((ActivityBinding)((ActivationSession2)((RuntimeServiceHub)hub.target).target).host).logLine(text);
            QrzPanel panel = (QrzPanel)((QrzLogbookPanel)hub.collaborator).panel;
            TextView retryLimit = (TextView)panel.retryLimit;
            // The panel's text view may be absent. In that case only the button refresh below
            // happens.
            if (retryLimit != null) {
               retryLimit.setText(text);
            }

            // The buttons are refreshed whether or not the text could be shown.
            panel.refreshButtons();
            break;
         }
         case 9: {
            LocalBookHolder sync = (LocalBookHolder)this.receiver;
            String sessionId = (String)this.argument;
            OperatorDao store = sync.store;
            // An unknown session id leaves the store unchanged.
            LocalBook record = store.findSessionById(sessionId);
            if (record != null) {
               // deleteSession receives a copy of the stored record in which every field is kept
               // except the sixth constructor argument, which is set to false.
               store.deleteSession(new LocalBook(record.id, record.ownerCallsign, record.name, record.startDate, record.endDate, false, record.baselineComplete, record.validatedAtMillis, record.lastVerifiedAtMillis, record.historyNextLogId));
            }
            break;
         }
         case 10: {
            QsoCompletionController controller = (QsoCompletionController)this.receiver;
            String callSign = (String)this.argument;
            MainActivityBridge bridge = (MainActivityBridge)controller.ctx;
            MainActivity activity = bridge.activity;
            LikelihoodTracker tracker = activity.likelihoodTracker;
            // The QSO count and current time are read before taking the tracker's lock, so the
            // locked section only does the check and the finish.
            int count = activity.qsoSession.getCount();
            long now = ((ActivityBinding)bridge.activity.services.dispatcher).currentTime();
            // The activity check and the finish happen under the tracker's monitor, so another
            // thread synchronizing on the tracker cannot finish or switch it between the two
            // calls. The tracker is finished only if it is still active for this call sign.
            synchronized (tracker) {
               if (tracker.isActiveFor(callSign)) {
                  tracker.finish(true, "completed", count, now);
               }
            }
            break;
         }
         case 11: {
            RuntimeServiceHub hub = (RuntimeServiceHub)this.receiver;
            PreparedQso prepared = (PreparedQso)this.argument;
            // The whole action is delegated to the hub with a first argument of 0 and the prepared
            // QSO.
            hub.startDeferredTx(0, prepared);
            break;
         }
         case 12: {
            DecodeQueue queue = (DecodeQueue)this.receiver;
            OperatingState expected = (OperatingState)this.argument;
            OperatingState current = queue.currentState();
            ReceiveHostAdapter host = (ReceiveHostAdapter)queue.host;
            // The state captured when the task was queued is compared with the live state. If
            // anything changed, the user is asked to reselect and nothing is saved. Only an
            // unchanged state persists the selection.
            if (!expected.equals(current)) {
               host.showStatus("Station callsign saved, but operating state changed. Select a station again to continue.");
            } else {
               queue.persistSelection();
            }
            break;
         }
         case 13: {
            LogbookRepository repository = (LogbookRepository)this.receiver;
            TypedSourceKey key = (TypedSourceKey)this.argument;
            CqTransmitBridge bridge = (CqTransmitBridge)repository.sessionKey;
            // The store is the TX coordinator; its slot takes the prepared QSO as the active draft.
            TxCoordinator queue = (TxCoordinator)repository.store;
            PreparedQso prepared = key.type;
            // The prepared QSO is optional. When present, it is queued whether or not the session
            // check below passes.
            if (prepared != null) {
               queue.slot.enqueue(prepared);
            }

            QsoSession session = (QsoSession)repository.settings;
            // Everything below runs only while the session still matches the snapshot the key was
            // built from. Otherwise the task ends after the optional enqueue.
            if (session.matchesSnapshot(key.source)) {
               // Completion handling also needs the key's flag and a COMPLETE session. The three
               // branches are tested in order, so a closeout wins over a pending acknowledgement,
               // which wins over a flagged and acknowledged session. If none applies, nothing
               // completes.
               if (key.flag && session.getState() == QsoState.COMPLETE) {
                  if (session.isCloseout()) {
                     bridge.host.activity.qsoController.releaseInboundCloseout("73 transmitted");
                  } else if (session.isPendingAck(session.getCallSign())) {
                     bridge.host.activity.qsoController.completeQso(false);
                  } else if (session.isFlagged() && session.isAcknowledged(session.getCallSign())) {
                     QsoCompletionController controller = bridge.host.activity.qsoController;
                     String callSign = controller.qso.getCallSign();
                     MainActivityBridge ctx = (MainActivityBridge)controller.ctx;
                     QsoSession currentSession = ((ActivityBinding)ctx.activity.services.dispatcher).activity.qsoSession;
                     CallDirection direction;
                     // The direction is read under the live session's monitor, so it comes from
                     // one consistent state while other threads update the session.
                     synchronized (currentSession) {
                        direction = currentSession.qsoState.callDirection;
                     }

                     ctx.logByKind(new StringBuilder("Courtesy 73 completed after prior RR73 log: call=").append(callSign).append(" origin=").append(direction.name()).toString());
                     // The activation is handled with the direction that was read, and the last
                     // call is cleared only after that.
                     controller.handleActivation(direction, callSign, "logged before courtesy 73");
                     ctx.clearLastCall(callSign);
                  }
               }

               // Once the source is accepted, TX state is refreshed and the operating state saved
               // whether or not the QSO completed.
               TxAudioHost host = bridge.host;
               host.bridge.refreshOperating();
               host.bridge.stopRadioPolling();
            }
            break;
         }
         case 14: {
            TransmitState state = (TransmitState)this.receiver;
            AtomicReference workerRef = (AtomicReference)this.argument;
            // The state is reset before the worker is closed. The worker may never have been set,
            // and a cleanup without a transmit state only closes the worker.
            if (state != null) {
               // reset() runs before the worker is closed.
               state.reset();
            }
            LookupWorker worker = (LookupWorker)workerRef.get();
            if (worker != null) {
               worker.close();
            }
            break;
         }
         case 15: {
            SessionAdapter adapter = (SessionAdapter)this.receiver;
            String detail = (String)this.argument;
            ((CqTransmitBridge)adapter.target).host.logEvent("stale-rearm-idle-recovery: " + detail);
            break;
         }
         case 16: {
            AudioLevelReader reader = (AudioLevelReader)this.receiver;
            RadioDeviceController controller = (RadioDeviceController)reader.deviceController;
            UsbDevice device = (UsbDevice)this.argument;
            MainActivityBridge bridge = (MainActivityBridge)reader.bridge;
            MainActivity activity = bridge.activity;

            try {
               // currentSession() and the command are both inside the try, so a missing session or
               // a failing command is logged as an audio level read failure instead of escaping
               // the task.
               controller.currentSession().runCommand(new SwitchedCallback(9, controller, device));
               // The follow-up task is posted only if the command was accepted without an
               // exception.
               TaskRunnable5 task = new TaskRunnable5(21, bridge);
               ((ActivityBinding)activity.services.dispatcher).postTask(task);
            } catch (Exception error) {
               String message = "RX audio level read failed: " + error.getMessage();
               ((ActivityBinding)activity.services.dispatcher).logError(message);
            }
            break;
         }
         case 17: {
            SystemEventReceiver eventReceiver = (SystemEventReceiver)this.receiver;
            Intent intent = (Intent)this.argument;
            // A null intent is ignored. Actions other than attach and detach fall through with no
            // effect.
            if (intent != null) {
               String action = intent.getAction();
               // The device extra may be missing. Every use below checks for null and falls back
               // to "unknown".
               UsbDevice device = (UsbDevice)AdifLotwUtils.getUsbDeviceExtra(intent);
               if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                  ((UsbAudioMonitor)eventReceiver.target).logSafely("USB|event=ATTACHED_BROADCAST|".concat(AdifParser.describeDevice(device, null)));
                  MainActivityBridge bridge = ((UsbAudioMonitor)eventReceiver.target).logger.bridge;
                  BelletoUtils.runQuietly(new RadioActionTask(bridge, 5));
                  bridge.logInfoToFile("USB attached; radio remains unavailable until CAT and audio revalidation: ".concat(device == null ? "unknown" : bridge.getUsbDeviceId(device)));
                  ((RuntimeServiceHub)bridge.activity.services.runtime).applyTxLock(false);
               } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                  ((UsbAudioMonitor)eventReceiver.target).logSafely("USB|event=DETACHED_BROADCAST|".concat(AdifParser.describeDevice(device, null)));
                  ActivityBinding logger = ((UsbAudioMonitor)eventReceiver.target).logger;
                  MainActivityBridge bridge = logger.bridge;
                  BelletoUtils.runQuietly(new RadioActionTask(bridge, 7));
                  String deviceId = device == null ? null : logger.bridge.getUsbDeviceId(device);
                  UsbDevice attached = ((ActivityBinding)logger.bridge.activity.services.dispatcher).attachedDevice();
                  // sameDevice is true only when both the detached and the currently attached
                  // device have ids and those ids are equal. An unknown id never counts as a
                  // match.
                  boolean sameDevice = deviceId != null && attached != null && logger.bridge.getUsbDeviceId(attached).equals(deviceId);
                  PermissionTracker tracker = logger.bridge.activity.permissionTracker;
                  // A pending permission request is dropped when the detached device matches
                  // either the stored request state or the tracker's pending key. In that case
                  // every piece of pending state, including the persisted request, is cleared
                  // together.
                  if (tracker != null && deviceId != null) {
                     CachedValue pending = tracker.requestState;
                     boolean cleared;
                     synchronized (pending) {
                        // clearIfMatches runs under the request state's monitor, so the comparison
                        // and the clear cannot interleave with another thread using the same lock.
                        cleared = pending.clearIfMatches(deviceId);
                     }

                     if (cleared || deviceId.equals(tracker.pendingKey)) {
                        tracker.pendingCallback = null;
                        tracker.pendingKey = null;
                        tracker.requestState.clear();
                        tracker.clearPersistedRequest();
                     }
                  }

                  logger.bridge.logInfoToFile("USB detached: ".concat(deviceId == null ? "unknown" : deviceId));
                  // The radio is reset when the detached device is the attached radio. A different
                  // device is reset for only if it exposes CAT interfaces. A detach with no device
                  // extra resets nothing.
                  if (sameDevice) {
                     logger.bridge.resetRadioAfterUnplug("USB radio unplugged");
                  } else if (device != null) {
                     Object coordinator = logger.bridge.activity.services.txCoordinator;
                     if (UsbCatPort.hasCatInterfaces(device)) {
                        logger.bridge.resetRadioAfterUnplug("USB radio unplugged");
                     }
                  }

                  ((RuntimeServiceHub)logger.bridge.activity.services.runtime).applyTxLock(false);
               }
            }
            break;
         }
         case 18:
            this.handlePermissionBroadcast();
            break;
         case 19: {
            RadioInitializer initializer = (RadioInitializer)this.receiver;
            String callSign = (String)this.argument;
            // The stale poll is only logged. Nothing else is changed.
            initializer.logger.logByKind("Discarded stale CAT status poll for ".concat(callSign));
            break;
         }
         case 20:
            this.logRxDecisionTiming();
            break;
         case 21: {
            ExchangeBuilder builder = (ExchangeBuilder)this.receiver;
            Throwable failure = (Throwable)this.argument;
            ReceiveHostAdapter host = (ReceiveHostAdapter)builder.cache;
            String message = failure.getMessage();
            // A null, empty or blank message becomes "no detail". For example, a message of "  "
            // gives "decode failed: no detail", while "timeout" gives "decode failed: timeout".
            String text = "decode failed: ".concat(message == null || message.trim().isEmpty() ? "no detail" : message);
            // It runs on the decoder's thread; the toast is shown from the main thread.
            ActivityBinding binding = (ActivityBinding)host.activity.services.dispatcher;
            // The text is built before the lambda, so the UI thread only displays an already fixed
            // string.
            binding.runOnUi(() -> binding.showError(text));
            break;
         }
         case 22:
            this.importLegacyReferenceFile();
            break;
         case 23: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            SpotState state = (SpotState)this.argument;
            OperatorDao dao = repository.qsoDao;
            // The write is handed to runOnDatabase with the DAO and the state. The other two flags
            // are the same ones the repository write kinds below pass.
            AdifLotwUtils.runOnDatabase(dao.database, false, true, new SwitchDispatcher(13, dao, state));
            break;
         }
         case 24: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            ActivityLog history = (ActivityLog)this.argument;
            // The history is passed unchanged to the repository, which performs the write.
            repository.writeSession(history);
            break;
         }
         case 25: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            IndexedItems indexed = (IndexedItems)this.argument;
            ArrayList items = indexed.items;
            int size = items.size();

            // Each QSO is saved separately with false as the second argument. No enclosing
            // transaction is opened here, so a failure part way through leaves the earlier saves
            // in place.
            for (int i = 0; i < size; ++i) {
               repository.saveQso((QsoRecord2)items.get(i), false);
            }
            break;
         }
         case 26: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            ArrayList pairs = (ArrayList)this.argument;
            OperatorDao dao = repository.qsoDao;
            int size = pairs.size();

            for (int i = 0; i < size; ++i) {
               DependencyBundle pair = (DependencyBundle)pairs.get(i);
               // Both sides of each pair are looked up again by callsign, so reconciliation works
               // on the rows as they are now, not as they were when the pairs were collected.
               StoredQso primaryEntity = dao.findEntityByKey(pair.primary.callsign);
               OperatorDataDatabase_Impl database = dao.database;
               DependencyBundle mirrored = repository.findMirroredPair(primaryEntity, dao.findEntityByKey(pair.secondary.callsign));
               // A pair that no longer mirrors is reported, and no later pair is processed.
               if (mirrored == null) {
                  SpotClient.raiseStateMessage("Historical QSO evidence changed before reconciliation.");
                  break;
               }

               StoredQso secondary = mirrored.secondary;
               StoredQso primary = mirrored.primary;
               String grid = primary.grid;
               String retainedCallsign = primary.callsign;
               String otherGrid = secondary.grid;
               String duplicateCallsign = secondary.callsign;
               // Incompatible grids stop the loop before anything is written for this pair.
               if (!Clock.gridsCompatible(grid, otherGrid)) {
                  ArgumentChecks.raiseArgumentMessage("Conflicting grid squares cannot be reconciled.");
                  break;
               }

               // Keep the more precise of the two grid squares.
               if (grid.length() < otherGrid.length()) {
                  // With "FN31" and "FN31pr", the longer "FN31pr" is kept. When the lengths are
                  // equal, the primary's grid stays.
                  grid = otherGrid;
               }

               // The grid is written only if it changed, and that write must report exactly 1. If
               // it does not, the loop stops before the receipt is copied.
               if (!grid.equals(primary.grid) && ((Integer)AdifLotwUtils.runOnDatabase(database, false, true, new SyncStatementTask(7, grid, retainedCallsign))).intValue() != 1) {
                  SpotClient.raiseStateMessage("Reconciled grid could not be saved.");
                  break;
               }

               ContactRecord config = mirrored.config;
               String name = config.name;
               // The receipt record is copied onto the retained QSO by swapping in the primary's
               // callsign and start time. All other fields come from the mirrored record.
               ContactRecord copied = new ContactRecord(primary.callsign, name, config.source, config.truncatedNote, primary.startMillis, config.endedAt, config.tag, config.extra);
               AdifLotwUtils.runOnDatabase(database, false, true, new ClubLogSyncTask(dao, copied, 1));
               ContactRecord stored = dao.findRecordByKeys(retainedCallsign, name);
               // The copy is read back and must exist, carry the same extra value and have the
               // source "VERIFIED" before the duplicate is touched.
               if (stored == null || !stored.extra.equals(config.extra) || !"VERIFIED".equals(stored.source)) {
                  SpotClient.raiseStateMessage("ClubLog receipt was not copied to the retained QSO.");
                  break;
               }

               AdifLotwUtils.runOnDatabase(database, false, true, new SyncStatementTask(3, retainedCallsign, duplicateCallsign));
               AdifLotwUtils.runOnDatabase(database, false, true, new SyncStatementTask(15, retainedCallsign, "ClubLog"));
               // The removal needs three steps that each report exactly 1. Because of the &&
               // short-circuit, the last query runs only if the one before succeeded. Only when
               // all three succeed does the loop move on to the next pair. Any other result
               // reaches the message below and stops the loop.
               if (((Integer)AdifLotwUtils.runOnDatabase(database, false, true, new SyncStatementTask(18, duplicateCallsign, name))).intValue() == 1) {
                  String receiptId = mirrored.store.receiptId;
                  if (((Integer)AdifLotwUtils.runOnDatabase(database, false, true, new SyncStatementTask(16, duplicateCallsign, receiptId))).intValue() == 1
                        && ((Integer)AdifLotwUtils.runOnDatabase(database, false, true, new SyncQueryTask(17, duplicateCallsign))).intValue() == 1) {
                     continue;
                  }
               }

               SpotClient.raiseStateMessage("Historical duplicate could not be removed atomically.");
               break;
            }
            break;
         }
         case 27: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            // The backup content as QsoLogRepository.readBackup reads it (ActivityStateHolder kind 23).
            ActivityStateHolder restore = (ActivityStateHolder)this.argument;
            OperatorDao dao = repository.qsoDao;
            // The restore holder supplies four lists: activity snapshots, QSOs, pending activation
            // references and deleted QSO references. They are applied in that order.
            ArrayList<OperatorActivitySession> snapshots = (ArrayList<OperatorActivitySession>)restore.activities;
            ArrayList deleted = (ArrayList)restore.qsoReferences;
            ArrayList pending = (ArrayList)restore.activationReferences;

            for (OperatorActivitySession snapshot : snapshots) {
               // Each snapshot is rewritten with its four upload flags (QRZ, QRZ selection set,
               // Club Log, LoTW) fixed to false, true, false, false. Every other field is copied.
               ConfigSnapshot2 restored = new ConfigSnapshot2(snapshot.id, snapshot.kind, snapshot.primaryProgramId, snapshot.reference, snapshot.startedAtMillis, snapshot.endedAtMillis, snapshot.active, snapshot.includePotaReferenceInComment, false, true, false, false, snapshot.imported);
               // Each rewritten snapshot goes through its own runOnDatabase call. No transaction
               // spans the whole restore here.
               AdifLotwUtils.runOnDatabase(dao.database, false, true, new DaoWriteTask(dao, restored, 1));
            }

            for (StoredQso qso : (ArrayList<StoredQso>)restore.qsos) {
               // Each QSO is rebuilt with every field copied except two, which are fixed to true
               // and 0L. Then it is handed to countByEntity.
               dao.countByEntity(new StoredQso(qso.callsign, qso.operator, qso.partner, qso.startMillis, qso.endMillis, qso.mode, qso.submode, qso.frequency, qso.rstSent, qso.rstReceived, qso.exchangeSent, qso.exchangeReceived, qso.operatorName, qso.locator, qso.grid, qso.county, qso.country, qso.notes, qso.modeGroup, qso.dxcc, qso.qth, qso.comment, qso.sentFlag, qso.receivedFlag, qso.confirmedFlag, qso.uploadedFlag, true, 0L, qso.createdMillis, qso.remarks, qso.adifMode, qso.adifSubmode, qso.adifBand, qso.contactCounty));
            }

            // The empty lists are skipped, so no database call is made for them.
            if (!pending.isEmpty()) {
               AdifLotwUtils.runOnDatabase(dao.database, false, true, new DispatchTask4(dao, pending, 0));
            }

            if (!deleted.isEmpty()) {
               dao.deleteRecords(deleted);
            }
            break;
         }
         case 28: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            ProgramLink link = (ProgramLink)this.argument;
            OperatorDao dao = repository.qsoDao;
            // The link is flattened into a Row, storing the program id by its code and the
            // relationship by its enum name.
            AdifLotwUtils.runOnDatabase(dao.database, false, true, new SwitchDispatcher(10, dao, new Row(link.locationId, link.durationMillis, link.programId.code, link.reference, link.relationship.name())));
            break;
         }
         default: {
            QsoLogRepository repository = (QsoLogRepository)this.receiver;
            QsoRecord2 record = (QsoRecord2)this.argument;
            OperatorDao dao = repository.qsoDao;
            // Two queries run in sequence for the record's callsign. The second must report
            // exactly 1, or the QSO is reported as no longer in the log.
            AdifLotwUtils.runOnDatabase(dao.database, false, true, new SyncQueryTask(22, record.callsign));
            if (((Integer)AdifLotwUtils.runOnDatabase(dao.database, false, true, new SyncQueryTask(17, record.callsign))).intValue() != 1) {
               SpotClient.raiseStateMessage("The selected QSO is no longer in the log.");
            }
         }
      }

   }

   private void logRxDecisionTiming() {
      MainActivity activity = (MainActivity)this.receiver;
      ReceiveDecisionTiming timing = (ReceiveDecisionTiming)this.argument;
      QsoQueueManager manager = activity.queueManager;
      // Null or invalid timing is dropped without logging.
      if (timing != null && timing.isValid()) {
         // Negative durations are shown as "NA". For example, uiWaitMs of -1 with uiApplyMs of 12
         // gives "UIWAITMS=NA|UIAPPLYMS=12".
         String line = "RX_DECISION_TIMING|MODE=" + timing.transactionKey.source + "|SLOT=" + timing.slot + "|STAGE=" + timing.stage + "|GEN=" + timing.transactionKey.timestamp + "|DOMAINMS=" + (timing.domainApplyMs < 0L ? "NA" : Long.toString(timing.domainApplyMs)) + "|UIWAITMS=" + (timing.uiWaitMs < 0L ? "NA" : Long.toString(timing.uiWaitMs)) + "|UIAPPLYMS=" + (timing.uiApplyMs < 0L ? "NA" : Long.toString(timing.uiApplyMs)) + "|PHASE=" + timing.phase;
         RadioOperatingController remote;
         // The record lookup, the context update and the read of the remote client share the
         // manager's lock, so the line is attached to the record that was found under that lock.
         synchronized (manager) {
            QsoSession2 record = manager.findTransmissionByText(timing.transactionKey.callSign, timing.transactionKey.source, timing.transactionKey.comment);
            // With no matching transmission, the method returns, and the line is neither stored
            // locally nor sent remotely.
            if (record == null) {
               return;
            }

            record.addContext(timing.slot, line);
            remote = manager.remoteClient;
         }

         // The remote enqueue happens after the lock is released. Its asynchronous failures are
         // logged through the client, and synchronous exceptions from enqueue are swallowed.
         if (remote != null) {
            try {
               final RadioOperatingController client = remote;
               remote.enqueue(new TaskRunnable6(remote, timing.transactionKey.comment, timing.slot, line, 7),
                       error -> client.log("RX decision timing was not stored: " + error));
            } catch (RuntimeException | LinkageError ignored) {
            }
         }
      }

   }

   private void importLegacyReferenceFile() {
      ReferenceCache cache = (ReferenceCache)this.receiver;
      File legacyFile = (File)this.argument;
      LocalCacheDatabase database = (LocalCacheDatabase)cache.owner;
      CacheStore store = (CacheStore)cache.snapshot;
      Consumer log = (Consumer)cache.target;
      // Every break out of this labeled block skips the rest of the migration but not the cache
      // reload and prune below, so the in-memory cache is refreshed even after a failed import.
      migration:
      if (legacyFile.isFile()) {
         byte[] bytes;
         try {
            // Files over 2097152 bytes (2 MiB) are refused before reading.
            if (legacyFile.length() > 2097152L) {
               BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_too_large");
               break migration;
            }

            bytes = Files.readAllBytes(legacyFile.toPath());
         } catch (Exception error) {
            BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_read");
            break migration;
         }

         // The checksum of the bytes read is used three times: against any earlier verified copy,
         // before archiving, and after archiving.
         String checksum = Digests.hexDigest(bytes);
         LocalCacheMigrationState verified = (LocalCacheMigrationState)AdifLotwUtils.runOnDatabase(store.db, true, false, new SyncQueryTask(6, "activity-reference-tsv-v1"));
         // A file already imported and verified under a different checksum has changed since then.
         // It is reported and neither imported again nor archived.
         if (verified != null && !checksum.equals(verified.sourceFingerprint)) {
            BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_changed_after_verified_copy");
            break migration;
         }

         // With no earlier migration record, the rows are parsed against the current revision and
         // imported in one transaction, which is then checked with an integrity test. If the
         // earlier record matches, only the integrity test runs.
         if (verified == null) {
            ArrayList entries;
            try {
               entries = BelletoUtils.parseActivityRefRows(bytes, (Long)AdifLotwUtils.runOnDatabase(store.db, true, false, new ReadOperatorQueries(12)));
            } catch (Exception error) {
               BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=invalid_legacy_data");
               break migration;
            }

            try {
               ReferenceImport importTask = new ReferenceImport(entries, store, checksum);
               database.runInTransaction(importTask);
               if (!BelletoUtils.isQuickCheckOk(database)) {
                  // A failed integrity check is turned into an exception so that it ends up in the
                  // same catch and report as a failed import.
                  throw new IllegalStateException("Local cache integrity verification failed.");
               }
            } catch (RuntimeException | LinkageError error) {
               BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=database_copy|error=".concat(error.getClass().getSimpleName()));
               break migration;
            }
         } else if (!BelletoUtils.isQuickCheckOk(database)) {
            BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=database_integrity");
            break migration;
         }

         // Archive the legacy file only while its contents still match the imported copy.
         try {
            // The file is read again just before archiving, so a file changed during the import is
            // reported as legacy_changed and not renamed.
            if (legacyFile.isFile() && checksum.equals(Digests.hexDigest(Files.readAllBytes(legacyFile.toPath())))) {
               File archive = BelletoUtils.legacyArchiveFile(legacyFile);
               // Success needs the rename to succeed, the archive to exist and its contents to
               // still hash to the same checksum. Only then is the record count reported as OK.
               if (legacyFile.renameTo(archive) && archive.isFile() && checksum.equals(Digests.hexDigest(Files.readAllBytes(archive.toPath())))) {
                  BelletoUtils.reportMigration(log, "REFERENCE", "OK|records=" + ((Integer)AdifLotwUtils.runOnDatabase(store.db, true, false, new ReadOperatorQueries(15))).intValue());
               } else {
                  BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_archive");
               }
            } else {
               BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_changed");
            }
         } catch (Exception error) {
            BelletoUtils.reportMigration(log, "REFERENCE", "FAILED|reason=legacy_archive");
         }
      }

      try {
         // The rows and the revision are read whenever this method runs, including when there was
         // no legacy file or the migration failed.
         List rows = (List)AdifLotwUtils.runOnDatabase(((CacheStore)cache.snapshot).db, true, false, new ReadOperatorQueries(14));
         long revision = (Long)AdifLotwUtils.runOnDatabase(((CacheStore)cache.snapshot).db, true, false, new ReadOperatorQueries(12));
         // The map is filled and trimmed under the cache's monitor, so readers locking on the
         // cache never see it above its limit.
         synchronized (cache) {
            for (ActivityReferenceEntry entry : (List<ActivityReferenceEntry>)rows) {
               LinkedHashMap entries = (LinkedHashMap)cache.cache;
               // Rows are keyed by "KIND|REFERENCE"; the access-ordered map keeps the row itself.
               entries.put(entry.id, entry);
            }

            // Math.max keeps the cached revision from moving backwards when an older revision is
            // read. In this role lastAccessTime holds the newest revision read.
            cache.lastAccessTime = Math.max(cache.lastAccessTime, revision);
            LinkedHashMap entries = (LinkedHashMap)cache.cache;
            // Drop the oldest entries beyond the in-memory limit.
            while (entries.size() > 256) {
               // Removing the first key in iteration order removes the eldest entry. For example,
               // 300 entries drop to 256 after 44 removals.
               entries.remove(entries.keySet().iterator().next());
            }
         }
      } catch (RuntimeException | LinkageError error) {
         ((Consumer)cache.target).accept("LOCAL_CACHE|dataset=REFERENCE|event=READ_FAILED|error=".concat(error.getClass().getSimpleName()));
      }

      CacheStore pruneStore = (CacheStore)cache.snapshot;
      try {
         // The stored table is also trimmed to 256 rows. With 300 rows the excess is 44 and is
         // passed to the trim task, while 256 or fewer rows make the excess zero or negative and
         // skip the trim.
         int excess = ((Integer)AdifLotwUtils.runOnDatabase(pruneStore.db, true, false, new ReadOperatorQueries(15))).intValue() - 256;
         if (excess > 0) {
            AdifLotwUtils.runOnDatabase(pruneStore.db, false, true, new CacheTrimTask(excess, 1));
         }
      } catch (RuntimeException | LinkageError error) {
         ((Consumer)cache.target).accept("LOCAL_CACHE|dataset=REFERENCE|event=PRUNE_FAILED|error=".concat(error.getClass().getSimpleName()));
      }
   }

   private void handlePermissionBroadcast() {
      SystemEventReceiver eventReceiver = (SystemEventReceiver)this.receiver;
      Intent intent = (Intent)this.argument;
      UsbAudioMonitor monitor = (UsbAudioMonitor)eventReceiver.target;
      // Only intents carrying the monitor's permission action are handled. Any other intent, or
      // null, is ignored.
      if (intent != null && monitor.permissionAction.equals(intent.getAction())) {
         UsbDevice device = (UsbDevice)AdifLotwUtils.getUsbDeviceExtra(intent);
         // A missing "permission" extra counts as denied.
         boolean granted = intent.getBooleanExtra("permission", false);
         monitor.logSafely("USB|event=PERMISSION_BROADCAST|granted=" + granted + "|" + AdifParser.describeDevice(device, null));
         MainActivityBridge bridge = monitor.logger.bridge;
         BelletoUtils.runQuietly(new RadioActionTask(bridge, 6));
         if (device != null) {
            bridge.logMessage("Permission " + (granted ? "granted" : "denied") + " for " + UsbAudioUtils.describeUsbDevice(device));
         }

         PermissionTracker tracker = bridge.activity.permissionTracker;
         if (tracker != null) {
            CachedValue pending = tracker.requestState;
            MainActivityBridge owner = bridge;
            // A response without a device cannot be matched to a request, so all pending request
            // state is cleared and no callback is run.
            if (device == null) {
               owner.logWarning("USB permission response without a device.");
               tracker.pendingCallback = null;
               tracker.pendingKey = null;
               tracker.requestState.clear();
               tracker.clearPersistedRequest();
               return;
            }

            Object dispatcher = owner.activity.services.dispatcher;
            String responseKey = ActivityBinding.deviceKey(device);
            // The expected key comes from the tracker's pending key first and from the stored
            // request state otherwise. If both are null, any device's response is accepted.
            String expectedKey = tracker.pendingKey;
            if (expectedKey == null) {
               synchronized (pending) {
                  expectedKey = (String)pending.value;
               }
            }

            owner.logByKind("USB|event=PERMISSION_RESPONSE|granted=" + granted + "|responseKey=" + AdifParser.quote(responseKey)
                  + "|expectedKey=" + AdifParser.quote(expectedKey) + "|" + AdifParser.describeDevice(device, tracker.manager));
            // A response for a different device is ignored, and the pending request stays in place
            // for the expected device.
            if (expectedKey != null && !expectedKey.equals(responseKey)) {
               owner.logWarning("Ignoring stale USB permission response for " + responseKey + "; waiting for " + expectedKey + ".");
               return;
            }

            // The callback is taken and all pending state is cleared before acting, so a repeated
            // broadcast for the same device finds no callback to run.
            UsbDeviceListener listener = tracker.pendingCallback;
            tracker.pendingCallback = null;
            tracker.pendingKey = null;
            // This clears the request state only if it still holds this device's key.
            pending.clearIfMatches(responseKey);
            tracker.clearPersistedRequest();
            // On denial, the radio is marked unavailable, the route selector is told when there is
            // one, and the selection is refreshed. The saved callback is dropped without being
            // called.
            if (!granted) {
               MainActivity activity = owner.activity;
               activity.radioStatus.update(false);
               AudioRouteSelector routes = activity.audioRouteSelector;
               if (routes != null) {
                  routes.onRadioUnavailable("USB permission denied");
               }
               ((ActivityBinding)activity.services.dispatcher).refreshSelection();
               return;
            }

            // On grant, the saved listener is used, or a fallback listener when none was saved.
            // The retry task runs after the tracker's retryDelayMs on the scheduler's handler, not
            // immediately.
            UsbDeviceListener callback = listener == null ? new FallbackPermissionListener(4, owner) : listener;
            PermissionRetryTask retry = new PermissionRetryTask(tracker, responseKey, 0, callback, 9);
            tracker.scheduler.handler.postDelayed(retry, tracker.retryDelayMs);
         }
      }
   }
}
