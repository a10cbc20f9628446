/*
 * Packs four untyped slots and a kind code into one object that many unrelated callbacks can
 * share. run() switches on kind and does one of these jobs: reschedule work after a database
 * check, fold an incoming spot into the shared spot log, station index and status text, save a
 * chosen set of takeoff windows, or forward a device request and hand the reply back through a
 * holder. Each interface method casts the same slots to its own types without looking at kind.
 * Those methods cover a CAT read-back after transmit, an overlay save, the pre-keying lease check,
 * a map item dialog, the transmit audio tap and a QSO deletion with backup. Nothing checks that
 * the slot types fit the method called, so a mismatch fails at a cast with ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import androidx.work.impl.WorkDatabase;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * One class backs several jobs and callbacks. run() picks its job by kind: 0 to 2 are the work,
 * spot and takeoff-window jobs, 3 and the rest are CAT requests. The interface methods ignore kind
 * and cast the four slots to their own types, so a caller must pass the types that method expects.
 */
public final class BackgroundTask implements Runnable, StatusTextSupplier, StatusProbe, TxKeyingCheck,
        MapItemClickListener, OverlaySaveListener, ResultTask, DeviceTask, ShortBufferConsumer {
   /**
    * Read only by run(); none of the interface methods look at it.
    */
   public final int kind;
   /**
    * The four slots mean different things per kind or per interface method, and every reader casts
    * them itself.
    */
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   /**
    * Fixes kind at 4 and stores the controller, device and both references in slot order; the
    * label argument is not kept.
    */
   public BackgroundTask(WeatherOverlayController context, String label, OverlaySource device,
         AtomicReference callbacks, AtomicReference extra) {
      this.kind = 4;
      this.first = context;
      this.second = device;
      this.third = callbacks;
      this.fourth = extra;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            WorkDatabase database = (WorkDatabase) this.first;
            WorkGenerationalId id = (WorkGenerationalId) this.second;
            List listeners = (List) this.third;
            RadioOperatingController controller = (RadioOperatingController) this.fourth;
            CallsignRecordStore store = database.B();
            String workSpecId = id.workSpecId;
            // The DAO query for this work spec id runs through runInDatabase, and its result is
            // cast to Boolean. Only a false result leads to rescheduling: every scheduler first
            // cancels the id, then scheduleWork runs with the same listener list.
            if (!(Boolean) AdifLotwUtils.runInDatabase(store.database, true, false, new DaoQueryTask(27, workSpecId))) {
               for (WorkScheduler listener : (List<WorkScheduler>) listeners) {
                  listener.cancel(id.workSpecId);
               }
               SchedulerHelper.scheduleWork(controller, database, listeners);
            }
            return;
         }
         case 1: {
            LogbookRepository repository = (LogbookRepository) this.first;
            String topic = (String) this.second;
            MqttClient client = (MqttClient) this.third;
            SpotMessage spot = (SpotMessage) this.fourth;
            // A spot on a topic or client that the session's RadioLogger does not accept is
            // dropped before any shared state is touched.
            if (!((RadioLogger) repository.sessionKey).isAccepted(topic, client)) {
               return;
            }
            ActivityBinding binding = ((RadioLogger) repository.sessionKey).dispatcher.binding;
            MainActivityBridge bridge = binding.bridge;
            LogbookRepository logbook = bridge.activity.logbook;
            // The PSK window, in minutes, that pruneOlderThan uses below to age out old spots.
            int windowMinutes = bridge.getPskWindowMinutes();
            MessageLog log = (MessageLog) logbook.settings;
            // Every edit to the shared spot log happens while holding the log's monitor.
            synchronized (log) {
               long nowSeconds = Clock.instance.getAsLong() / 1000L;
               // Spots stamped more than 300 seconds ahead of the clock are not inserted, but
               // pruning and trimming still run. With now at 1000 s, a spot at 1300 s is kept and
               // one at 1301 s is skipped.
               if (spot.timestampSeconds <= nowSeconds + 300L) {
                  // replaces an identical spot or appends a new one
                  int position = 0;
                  while (true) {
                     ArrayList items = log.items;
                     if (position >= items.size()) {
                        items.add(spot);
                        break;
                     }
                     SpotMessage existing = (SpotMessage) items.get(position);
                     // A match needs the same call, grid, note, frequency and timestamp; mode is
                     // not compared, and null entries never match.
                     if (existing != null && existing.callSign.equals(spot.callSign) && existing.grid.equals(spot.grid)
                             && existing.note.equals(spot.note) && existing.frequencyHz == spot.frequencyHz
                             && existing.timestampSeconds == spot.timestampSeconds) {
                        log.items.set(position, spot);
                        break;
                     }
                     position++;
                  }
               }
               log.pruneOlderThan(windowMinutes);
               // New spots are appended at the end, so dropping from index 0 removes the earliest
               // inserted entries until 512 remain.
               while (log.items.size() > 512) {
                  log.items.remove(0);
               }
               // trims the oldest spots until the text fits in about 64 KiB
               while (true) {
                  ArrayList items = log.items;
                  int size = items.size();
                  int bytes = 0;
                  for (int i = 0; i < size; i++) {
                     SpotMessage item = (SpotMessage) items.get(i);
                     if (item != null) {
                        // Estimates two bytes per char over four fields. Call 5, grid 4, note 10
                        // and mode 3 chars give (5+4+10+3)*2 = 44.
                        bytes += (item.callSign.length() + item.grid.length() + item.note.length() + item.mode.length()) * 2;
                     }
                  }
                  // The loop also ends when the list is empty, so a single spot larger than 65536
                  // is removed rather than looping forever.
                  if (bytes <= 65536 || log.items.isEmpty()) {
                     break;
                  }
                  log.items.remove(0);
               }
               new ArrayList<>(log.items);
            }

            SpotIndex spotIndex = (SpotIndex) logbook.sessionKey;
            long now = Clock.instance.getAsLong();
            synchronized (spotIndex) {
               // Spots without a call sign leave the index, counter and publish untouched.
               if (!spot.callSign.isEmpty()) {
                  String key = SpotIndex.normalizeCall(spot.callSign);
                  spotIndex.latestByCall.remove(key);
                  spotIndex.latestByCall.put(key, spot);
                  // Evicts whatever key the map's iterator yields first until at most 1024 calls
                  // remain.
                  while (spotIndex.latestByCall.size() > 1024) {
                     String oldest = (String) spotIndex.latestByCall.keySet().iterator().next();
                     spotIndex.latestByCall.remove(oldest);
                  }
                  // Every FT mode whose label equals the spot's mode, ignoring case, gets its
                  // station entry updated with the same timestamp; a missing station is skipped.
                  for (FtMode mode : FtMode.values()) {
                     if (mode.label.equalsIgnoreCase(spot.mode)) {
                        StationEntry entry = spotIndex.findStation(mode, spotIndex.scope, spot.callSign, false);
                        if (entry != null) {
                           entry.update(spot, now);
                        }
                     }
                  }
                  // The counter and publish use the same now value that the station updates
                  // received.
                  spotIndex.spotCount += 1L;
                  spotIndex.publish(now);
               }
            }

            binding.refresh();
            // Records whether this run is on the main looper, because the job may arrive on
            // another thread.
            binding.bridge.activity.mainThreadGate.setOnMainThread(Looper.myLooper() == Looper.getMainLooper());
            SpotsController spots = binding.bridge.activity.spotsController;
            if (spots != null) {
               spots.refreshAll();
            }
            TransmitWindow summary;
            synchronized (binding.bridge.activity.spotLock) {
               // Without a latest decode, or when it does not match this spot, the transmit
               // windows are left alone and the job ends after a refresh.
               if (binding.bridge.latestDecode() == null || binding.bridge.latestDecode().match(spot) == MatchConfidence.NONE) {
                  binding.refresh();
                  return;
               }
               MessageLog buffer = binding.bridge.activity.spotBuffer;
               // Takes the buffer's monitor inside spotLock, so the lock order here is spotLock
               // first, then the buffer. Every window in the buffer receives the spot.
               synchronized (buffer) {
                  ArrayList windows = buffer.items;
                  int size = windows.size();
                  for (int i = 0; i < size; i++) {
                     ((TransmitWindow) windows.get(i)).add(spot);
                  }
               }
               // The summary is taken while spotLock is still held, after the windows were fed
               // this spot.
               summary = binding.bridge.latestDecode().copy();
            }

            RadioLogger radioLogger = binding.bridge.activity.radioLogger;
            if (radioLogger != null) {
               String detail = "";
               String text;
               // Example: spotCount 3, bestReport -7, bestCall X and bestDetail Y give "SPOTS 3
               // best -7 X Y". %+d always prints the sign. When bestCall is empty, bestDetail is
               // left out too.
               if (summary.spotCount <= 0) {
                  text = "SPOTS waiting";
               } else {
                  Integer bestReport = summary.bestReport;
                  String best = bestReport == null ? "" : " best ".concat(String.format(Locale.US, "%+d", bestReport));
                  if (!summary.bestCall.isEmpty()) {
                     StringBuilder builder = new StringBuilder(" ").append(summary.bestCall);
                     if (!summary.bestDetail.isEmpty()) {
                        detail = " ".concat(summary.bestDetail);
                     }
                     detail = builder.append(detail).toString();
                  }
                  text = "SPOTS " + summary.spotCount + best + detail;
               }
               radioLogger.statusText = text;
            }
            // Refreshes once more so the new status text is picked up.
            binding.refresh();
            return;
         }
         case 2: {
            SpotsController controller = (SpotsController) this.first;
            ArrayList windows = (ArrayList) this.second;
            boolean[] selected = (boolean[]) this.third;
            Runnable onSaved = (Runnable) this.fourth;
            Context context = controller.activity;
            ArrayList chosen = new ArrayList<>();

            // selected must be at least as long as windows; each set flag picks the window at the
            // same index.
            for (int i = 0; i < windows.size(); i++) {
               if (selected[i]) {
                  chosen.add((TransmitWindow) windows.get(i));
               }
            }

            // An empty choice shows the required-selection alert, and neither the save nor onSaved
            // runs.
            if (chosen.isEmpty()) {
               controller.host.showAlert(context.getString(R.string.takeoff_windows_title),
                       context.getString(R.string.takeoff_windows_required));
            } else {
               controller.preferenceCache.saveSelection(chosen);
               if (onSaved != null) {
                  onSaved.run();
               }
            }
            return;
         }
         case 3:
            // Stores the response in an AtomicReference.
            ((AtomicReference) this.second).set(
                  ((RuntimeServiceHub) this.first).requestTransmitDevice((UsbDevice) this.third, (ThrowingFunction) this.fourth));
            return;
         default:
            // Writes the status into slot 0 of a one-element array.
            ((RadioStatusReport[]) this.second)[0] =
                  (RadioStatusReport) ((RuntimeServiceHub) ((ClockHost) this.first).hub)
                        .requestDevice((UsbDevice) this.third, new DeviceCommand((RadioSession4) this.fourth, 5));
            return;
      }
   }

   /** The CAT read after QSO TX, as the playback hands it on (RadioOperatingController). */
   @Override
   public String read() {
      // Delegates to getStatusText, so both names give the same reply.
      return getStatusText();
   }

   @Override
   public String getStatusText() {
      // Kind 2: the CAT read after a QSO transmission (QsoTransmitter.runTransmitWindow).
      QsoTransmitter session = (QsoTransmitter) first;
      UsbDevice usbDevice = (UsbDevice) second;
      PreparedQso request = (PreparedQso) third;
      RfPowerAdjuster log = (RfPowerAdjuster) fourth;
      try {
         // A detached device stops the transmit with the flag false, logs the skipped stage and
         // returns a message instead of queueing the read-back.
         if (!((LaunchGate) session.qsoContext.secondary).console.isUsbDeviceAttached(usbDevice)) {
            log.logStage("cat-rx-skipped", "CAT RX skipped after QSO TX: USB device detached");
            session.session.stopTransmit("QSO TX", false);
            return "CAT RX skipped: USB device detached";
         }
         AtomicReference result = new AtomicReference<>("");
         // Blocks until the read-back task finishes: it returns the radio to RX, keeps the reply in
         // result and records the QSO. It runs on the radio's command queue, which waits through
         // interrupts, so a cancel that interrupts this worker still unkeys the radio. The result
         // starts as "", so it stays empty if the task stores nothing.
         RadioSessionTask readBack = new RadioSessionTask(session, result, usbDevice, request, log);
         session.radioState.send(readBack);
         return (String) result.get();
      } catch (Exception e) {
         return "CAT RX failed: " + e.getMessage();
      }
   }

   @Override
   public void onSave(boolean enabled, CheckedChangeConsumer completion) {
      WeatherOverlayController controller = (WeatherOverlayController) first;
      AtomicBoolean saving = (AtomicBoolean) second;
      boolean[] flags = (boolean[]) third;
      OverlayState state = (OverlayState) fourth;
      ServiceRefs services = controller.services;
      // The callback keeps the controller, saving flag, flags array, state and completion. The
      // task runner gets a work object and a completion object, both built with false and the
      // enabled value, under the name weather-overlay-save.
      OverlaySaveCallback callback = new OverlaySaveCallback(controller, saving, flags, enabled, state, completion);
      ((TaskRunner) services.taskRunner).submit("weather-overlay-save",
            new OverlaySaveWork(services, false, enabled),
            new OverlaySaveCompletion(services, false, enabled, callback), null);
   }

   @Override
   public void checkBeforeKeying() {
      // Returning normally is the only way keying may go on; every other path throws.
      try {
         ServiceRefs services = (ServiceRefs) first;
         BooleanSupplier canceled = (BooleanSupplier) second;
         TxLease lease = (TxLease) third;
         TxTimingPermit permit = (TxTimingPermit) fourth;
         // A cancelled request and an inactive lease both end in Failures.cancelled.
         if (!canceled.getAsBoolean() && ((TxController) services.controller).leaseRegistry.isActive(lease)) {
            // A null permit, a null lease, or a mismatched session or expiry ends in illegalState.
            if (permit != null && lease != null && lease.sessionId == permit.sessionId
                  && lease.expiresAt == permit.expiresAt) {
               long now = ((LongSupplier) services.clock).getAsLong();
               // now equal to keyDeadline still passes, but now equal to validUntil fails.
               if (now <= permit.keyDeadline && now < permit.validUntil) {
                  LeaseRegistry registry = ((TxController) services.controller).leaseRegistry;
                  boolean stillActive;
                  // Rechecks the lease under the registry's monitor, together with its expiry. A
                  // lease released after the first check is caught here and ends in
                  // TxTimingException.
                  synchronized (registry) {
                     stillActive = registry.isActive(lease) && now < lease.expiresAt;
                  }
                  if (stillActive) {
                     return;
                  }
               }
               throw new TxTimingException("Radio TX blocked: PTT timing permit expired before keying.");
            }
            Failures.illegalState("Radio TX blocked: lease does not match its timing permit.");
            return;
         }
         Failures.cancelled("TX authorization canceled before keying");
      } catch (Throwable thrown) {
         // Throwables leave unchanged, including checked ones, through rethrow's unchecked cast.
         throw rethrow(thrown);
      }
   }

   @Override
   public void onItemSelected(String key) {
      // The logbook map's panel (MapViewUpdater builds this kind with it); in that form deps is the
      // activity.
      QrzLogbookPanel mapView = (QrzLogbookPanel) first;
      AwardScope[] selectedLayer = (AwardScope[]) second;
      // The worked grids by key (AreaTally values), as showMap hands them to the updater.
      Map grids = (Map) ((ItemList) third).items;
      EnumMap layers = (EnumMap) fourth;
      // Element 0 holds the current layer. Grid keys resolve through the worked grids and other
      // layers through the per-layer index. A missing entry shows nothing.
      AwardScope layer = selectedLayer[0];
      if (layer == AwardScope.GRIDS) {
         AreaTally grid = (AreaTally) grids.get(key);
         if (grid != null) {
            String title = ((Activity) mapView.deps).getString(R.string.logbook_map_grid_title, grid.key);
            mapView.showGridDetailDialog(grid.count, grid.latestTime, title, grid.callsign);
            return;
         }
      } else {
         LayerIndex index = (LayerIndex) layers.get(layer);
         if (index != null) {
            LayerSummary summary = (LayerSummary) index.summaries.get(key);
            LayerLabel label = (LayerLabel) index.labels.get(key);
            // The info panel needs both the summary and the label for the key; if either is
            // missing, nothing is shown.
            if (summary != null && label != null) {
               mapView.showInfo(summary.qsoCount, summary.stats, label.title, summary.summary);
            }
         }
      }
   }

   @Override
   public void write(short[] samples, int offset, int length) {
      // Kind 1: the PCM tap of a QSO transmission (QsoTransmitter.runTransmitWindow), as
      // MultiCallback kind 1 is for the CQ transmission.
      QsoTransmitter session = (QsoTransmitter) first;
      TransmitState audioState = (TransmitState) second;
      AtomicReference meterRef = (AtomicReference) third;
      DecodeClassifier tracker = (DecodeClassifier) fourth;
      // Any non-zero sample in the range counts as signal. It sets audioStarted and is also
      // required for the meter latch below.
      boolean hasSignal = AdifLotwUtils.hasNonZero(samples, offset, length);
      if (hasSignal) {
         audioState.audioStarted.set(true);
      }
      LookupWorker meter = (LookupWorker) meterRef.get();
      // compareAndSet lets only the first write that carries signal stamp and advance the meter,
      // even with concurrent writers.
      if (meter != null && hasSignal && meter.finished.compareAndSet(false, true)) {
         meter.startedAt = Clock.now();
         meter.state = 2;
         meter.appendLog("TX meter validity: waveform audio started; waiting for RF\n");
      }
      // The loop retries only while the state is still NEW. Once any writer moves it off NEW,
      // this path stops, so the TX display task is posted at most once. Zero-length writes skip
      // the loop.
      if (length > 0) {
         AtomicReference state = (AtomicReference) tracker.keySet;
         TxState fresh = TxState.NEW;
         TxState written = TxState.WRITTEN;
         do {
            if (state.compareAndSet(fresh, written)) {
               tracker.markCanceled();
               break;
            }
         } while (state.get() == fresh);
      }
      // The samples go to the activity's runtime hub, as the CQ tap hands them on.
      ((MainActivityBridge) session.qsoContext.primary).activity.runtime.enqueueAudio(samples, offset, length);
   }

   @Override
   public String runForResult() {
      LogbookService logbook = (LogbookService) first;
      QsoEntry qso = (QsoEntry) second;
      DeletionToken token = (DeletionToken) third;
      DeletionListener listener = (DeletionListener) fourth;
      try {
         // The backup is written before the QSO is marked deleted, so a failing backup throws
         // before any deletion. The backup and the delete are timed separately.
         long backupStart = TimeSource.now();
         BackupWriter backups = (BackupWriter) logbook.backups;
         AppHandle appHandle = (AppHandle) logbook.appHandle;
         long now = appHandle.app.now();
         BackupFile backup = backups.backupQso(qso,
               appHandle.naming.backupNameFor(now));
         long backupMillis = logbook.elapsedSince(backupStart);
         String absolutePath = backup.file.getAbsolutePath();
         long deleteStart = TimeSource.now();
         ((QsoQueueManager) logbook.store).markDeleted(qso, ((AppHandle) logbook.appHandle).app.now());
         PendingUploads pending = (PendingUploads) logbook.pending;
         synchronized (pending) {
            // Pending uploads matching this QSO are removed, and listeners are notified only if
            // something was actually removed.
            if (qso != null && ((ArrayList) pending.items).removeIf(new ItemMatcher(3, qso))) {
               pending.notifyChanged();
            }
         }
         DraftState draft = (DraftState) logbook.draft;
         synchronized (draft) {
            draft.pendingText = "";
         }
         long deleteMillis = logbook.elapsedSince(deleteStart);
         // Clears the active deletion only while it still holds this token.
         AtomicReference active = (AtomicReference) logbook.activeDeletion;
         // Spins only while the reference still holds this token; once another deletion replaces
         // it, the loop ends without touching it.
         while (!active.compareAndSet(token, null) && active.get() == token) {}
         TimingReport report = new TimingReport(logbook, listener, backupMillis, deleteMillis, 2);
         // Posting the timing report may fail with a runtime or linkage error without stopping the
         // deletion from being logged and returned.
         try {
            ((AppHandle) logbook.appHandle).app.post(report);
         } catch (RuntimeException | LinkageError ignored) {}
         logbook.log("QSO deleted: " + qso.describe() + " activity=" + qso.activity.name() + " session="
               + qso.sessionId + " backup=" + absolutePath);
         return "Deleted QSO with " + qso.callsign + ". Backup: " + absolutePath;
      } finally {
         // Repeats the token release in finally, so an exception thrown anywhere above still
         // clears a deletion that this token holds.
         AtomicReference active = (AtomicReference) logbook.activeDeletion;
         while (!active.compareAndSet(token, null) && active.get() == token) {}
      }
   }

   // Throws a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
