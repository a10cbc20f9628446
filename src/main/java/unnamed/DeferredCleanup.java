/*
 * Runs one teardown or lifecycle step on the main activity, chosen by an integer kind. Kinds 0 to
 * 20 each have their own case; any other value records the current time as the latest user
 * activity. The steps dismiss dialogs and panels, close connections and streams, pause or resume
 * audio, back up the session and suspend spot polling. Most cases first check that their target
 * exists, so a step run when that target is missing does nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;

import app.belleto.app.MainActivity;

public final class DeferredCleanup implements Runnable {
   /**
    * Chooses the case in run; it is fixed at construction, so each instance always does the same
    * step.
    */
   public final int kind;
   public final MainActivityBridge host;

   public DeferredCleanup(MainActivityBridge host, int kind) {
      this.kind = kind;
      this.host = host;
   }

   public final void run() {
      MainActivityBridge host = this.host;
      switch(this.kind) {
      case 0: {
         OverlayPanel panel = (OverlayPanel)host.activity.overlays.activePanel;
         if (panel != null) {
            panel.hide();
         }
         return;
      }
      case 1: {
         DialogHolder holder = host.activity.screen.confirmDialog;
         if (holder != null) {
            Dialog dialog = (AlertDialog)holder.primary;
            if (dialog != null) {
               dialog.dismiss();
            }
            // Clearing the slot drops the holder's reference to the dialog that was just
            // dismissed.
            holder.primary = null;
         }
         return;
      }
      case 2: {
         QsoSequencer sequencer = host.activity.sequencer;
         if (sequencer != null) {
            SequenceState state = sequencer.state;
            TxController tx = sequencer.tx;
            StatusBar status = sequencer.status;
            // Only a sequence sitting on its final step is stopped. Transmission halts, the queue
            // is cleared, and the TX log and the status bar get the notice.
            if (state.isFinalStep(state.currentStep())) {
               tx.log("Final 73 canceled on leaving the operating screen");
               tx.stopTransmit();
               tx.clearQueue();
               status.show("Final 73 canceled; select Send 73 again when ready.");
            }
         }
         return;
      }
      case 3: {
         OperatingScreen screen = host.activity.screen;
         PanelState panel = screen.panel;
         RetryTimer timer = screen.retryTimer;
         if (timer != null) {
            // Only the retry timer is cancelled here; the panel state read above is left as it is.
            timer.cancel();
         }
         return;
      }
      case 4: {
         DialogHolder holder = host.activity.screen.noticeDialog;
         if (holder != null) {
            holder.dismiss();
         }
         return;
      }
      case 5:
         host.activity.screen.pendingAction = null;
         return;
      case 6:
         host.activity.audio.pause();
         return;
      case 7:
         host.activity.audio.resume();
         return;
      case 8:
         host.activity.decoder.reset();
         return;
      case 9:
         host.activity.connections.closeAll();
         return;
      case 10:
         // Clears a static field, so the effect reaches beyond this activity instance.
         MainActivity.pendingLaunch = null;
         return;
      case 11:
         host.activity.logbookManager.close();
         return;
      case 12:
         host.activity.inBackground = true;
         return;
      case 13: {
         RadioOperatingController controller = host.activity.screen.radioController;
         if (controller != null) {
            Dialog dialog = (AlertDialog)controller.fifth;
            if (dialog != null) {
               dialog.dismiss();
            }
            // The slot is cleared even when it held no dialog.
            controller.fifth = null;
         }
         return;
      }
      case 14: {
         DialogHolder holder = host.activity.screen.progressDialog;
         if (holder != null) {
            PendingResult pending = (PendingResult)holder.primary;
            if (pending != null) {
               // Any waiter on the pending result receives null before the progress dialog closes;
               // then all three holder slots are cleared.
               pending.result.set(null);
            }
            holder.primary = null;
            Dialog dialog = (AlertDialog)holder.secondary;
            if (dialog != null) {
               dialog.dismiss();
            }
            holder.secondary = null;
            holder.extra = null;
         }
         return;
      }
      case 15: {
         LogExport export = host.activity.screen.logExport;
         if (export != null) {
            ((ExportOutput)export.output).close();
            // The export's output is closed before the export is finished.
            export.finish();
         }
         return;
      }
      case 16: {
         MainActivity activity = host.activity;
         OperatingScreen screen = activity.screen;
         RigLink rigLink = screen.rigLink;
         if (rigLink != null) {
            // The rig link, the import job and the monitor stream are each closed only if present,
            // and a missing one does not stop the others.
            rigLink.close();
         }
         ImportJob job = screen.importJob;
         if (job != null) {
            job.close();
         }
         MonitorStream stream = activity.monitorStream;
         if (stream != null) {
            stream.close();
         }
         return;
      }
      case 17: {
         AudioCapture capture = host.activity.audioCapture;
         if (capture != null) {
            capture.close();
         }
         return;
      }
      case 18: {
         SyncWorker worker = host.activity.syncWorker;
         if (worker != null) {
            worker.close();
         }
         return;
      }
      case 19: {
         RadioOperatingController radio = host.activity.operatingController;
         // The log-store controller backs the session up on its queue, as its other background
         // steps run; at teardown a failure is logged, not shown.
         radio.backupSession("activity teardown", false);
         return;
      }
      case 20: {
         SpotFeed feed = host.activity.spotFeed;
         // Clearing the active flag first means a second run on the same feed skips this whole
         // block.
         if (feed != null && feed.active) {
            feed.active = false;
            feed.reporter.log("Application inactive: retaining PSK MQTT; suspending polled spots");
            PollHandle handle = feed.pollHandle;
            if (handle != null) {
               // The poll handle is cancelled on the activity's scheduler, then dropped, and
               // polling is paused and stopped before the new state is published.
               feed.reporter.owner.bridge.activity.scheduler.cancel(handle);
            }
            feed.pollHandle = null;
            SpotPoller poller = feed.reporter.owner.bridge.activity.spotPoller;
            if (poller != null) {
               poller.pausePolling();
            }
            feed.stopPolling();
            feed.reporter.publishState();
         }
         return;
      }
      default: {
         IdleMonitor monitor = host.activity.heartbeat.monitor;
         long elapsedRealtime;
         try {
            elapsedRealtime = SystemClock.elapsedRealtime();
         } catch (RuntimeException e) {
            // Falls back to the JVM clock where SystemClock is unavailable.
            elapsedRealtime = System.nanoTime() / 1000000L;
         }
         IdleTracker tracker = monitor.tracker;
         IdleState state = (IdleState)tracker.state;
         synchronized (state) {
            // The timestamp is written under the state object's lock; the tracker refreshes after
            // the lock is released.
            state.lastActivityAt = elapsedRealtime;
         }
         tracker.refresh();
         return;
      }
      }
   }
}
