package unnamed;

import android.content.Context;
import android.os.Looper;

import androidx.work.impl.WorkDatabase;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One Runnable for three jobs chosen by kind. The four slots are cast according to kind, so the
 * constructor arguments must be in the order the matching case reads them.
 */
public final class BackgroundTask implements Runnable {
   public final int kind;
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
            // Listeners are notified and scheduling reruns only when the query task returns false.
            if (!(Boolean) AdifLotwUtils.runInDatabase(store.database, true, false, new DaoQueryTask(27, workSpecId))) {
               for (WorkListener listener : (List<WorkListener>) listeners) {
                  listener.onWorkChanged(id.workSpecId);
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
            if (!((RadioLogger) repository.sessionKey).isAccepted(topic, client)) {
               return;
            }
            ActivityBinding binding = ((RadioLogger) repository.sessionKey).dispatcher.binding;
            MainActivityBridge bridge = binding.bridge;
            LogbookRepository logbook = bridge.activity.logbook;
            int windowMinutes = bridge.getPskWindowMinutes();
            MessageLog log = (MessageLog) logbook.settings;
            synchronized (log) {
               long nowSeconds = Clock.instance.getAsLong() / 1000L;
               // Spots stamped more than 300 s ahead are not stored. Pruning and trimming still
               // run.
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
               // Caps the log at 512 spots by dropping from the front, where the oldest are.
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
                        // Estimates 2 bytes per char of the four text fields. For example,
                        // 6+4+10+3 chars gives 46 bytes.
                        bytes += (item.callSign.length() + item.grid.length() + item.note.length() + item.mode.length()) * 2;
                     }
                  }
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
               // Spots with an empty call are neither indexed nor counted.
               if (!spot.callSign.isEmpty()) {
                  String key = SpotIndex.normalizeCall(spot.callSign);
                  // The eviction below drops the first key in iteration order until at most 1024
                  // calls remain.
                  spotIndex.latestByCall.remove(key);
                  spotIndex.latestByCall.put(key, spot);
                  while (spotIndex.latestByCall.size() > 1024) {
                     String oldest = (String) spotIndex.latestByCall.keySet().iterator().next();
                     spotIndex.latestByCall.remove(oldest);
                  }
                  for (SpotMode mode : SpotMode.values()) {
                     if (mode.label.equalsIgnoreCase(spot.mode)) {
                        StationEntry entry = spotIndex.findStation(mode, spotIndex.scope, spot.callSign, false);
                        if (entry != null) {
                           entry.update(spot, now);
                        }
                     }
                  }
                  spotIndex.spotCount += 1L;
                  spotIndex.publish(now);
               }
            }

            binding.refresh();
            binding.bridge.activity.mainThreadGate.setOnMainThread(Looper.myLooper() == Looper.getMainLooper());
            SpotsController spots = binding.bridge.activity.viewState.spots;
            if (spots != null) {
               spots.refreshAll();
            }
            TransmitWindow summary;
            synchronized (binding.bridge.activity.spotLock) {
               // Without a current decode matching this spot, the view is refreshed and the status
               // text is left unchanged.
               if (binding.bridge.latestDecode() == null || binding.bridge.latestDecode().match(spot) == MatchConfidence.NONE) {
                  binding.refresh();
                  return;
               }
               MessageLog buffer = binding.bridge.activity.spotBuffer;
               synchronized (buffer) {
                  ArrayList windows = buffer.items;
                  int size = windows.size();
                  for (int i = 0; i < size; i++) {
                     ((TransmitWindow) windows.get(i)).add(spot);
                  }
               }
               // The copy is taken under spotLock, so the status text is built from one consistent
               // summary.
               summary = binding.bridge.latestDecode().copy();
            }

            RadioLogger radioLogger = binding.bridge.activity.radioLogger;
            if (radioLogger != null) {
               String detail = "";
               String text;
               if (summary.spotCount <= 0) {
                  text = "SPOTS waiting";
               } else {
                  Integer bestReport = summary.bestReport;
                  // A report of 5 gives " best +5", and -7 gives " best -7".
                  String best = bestReport == null ? "" : " best ".concat(String.format(Locale.US, "%+d", bestReport));
                  if (!summary.bestCall.isEmpty()) {
                     StringBuilder builder = new StringBuilder(" ").append(summary.bestCall);
                     if (!summary.bestDetail.isEmpty()) {
                        detail = " ".concat(summary.bestDetail);
                     }
                     detail = builder.append(detail).toString();
                  }
                  // For example, "SPOTS 3 best +5 CALL GRID", or "SPOTS 3" when there is no best
                  // report or call.
                  text = "SPOTS " + summary.spotCount + best + detail;
               }
               radioLogger.statusText = text;
            }
            binding.refresh();
            return;
         }
         default: {
            SpotsController controller = (SpotsController) this.first;
            ArrayList windows = (ArrayList) this.second;
            boolean[] selected = (boolean[]) this.third;
            Runnable onSaved = (Runnable) this.fourth;
            Context context = controller.activity;
            ArrayList chosen = new ArrayList<>();

            // selected must be at least as long as windows.
            for (int i = 0; i < windows.size(); i++) {
               if (selected[i]) {
                  chosen.add((TransmitWindow) windows.get(i));
               }
            }

            // An empty selection only shows an alert. Nothing is saved and onSaved is not run.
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
      }
   }
}
