/*
 * One dialog click listener that runs one of nine behaviours picked by mode. The objects in
 * target, data and payload change type per mode, and each branch casts them to what it expects.
 * Branches cover callsign selection, one-shot alert dismissal, guarded QSO deletion, a LoTW backup
 * save, mode choice, QRZ backfill, cancelling a directed-CQ reply, map path outlook and a
 * callsign-checked reload.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Houses side-effect click adapters for dialog buttons. */
public final class DialogAction implements DialogInterface.OnClickListener {
  /**
   * Modes 0 to 7 have their own branches; every other value, including the 8 set by the
   * three-argument constructor, takes the default branch.
   */
  public final int mode;
  public final Object target;
  public final Object data;
  public final Object payload;

  /**
   * Supplies the default branch: an activity, a callsign to compare with the operator, and a
   * reload runnable.
   */
  public DialogAction(ClockHost activity, String callsign, Runnable onFire) {
    this.mode = 8;
    target = activity;
    data = callsign;
    payload = onFire;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0: {
        ClockHost activity = (ClockHost) target;
        ArrayList choices = (ArrayList) payload;
        activity.selectCallsign((String) data, choices);
        return;
      }
      case 1: {
        WatchAlertOverlay overlay = (WatchAlertOverlay) target;
        boolean[] onceRef = (boolean[]) payload;
        Runnable onDismiss = (Runnable) data;
        // The shared one-element array makes the dismissal run at most once, even if the click
        // arrives again. The overlay's dialog and alert are cleared before the callback runs.
        if (!onceRef[0]) {
          onceRef[0] = true;
          overlay.dialog = null;
          overlay.alert = null;
          onDismiss.run();
        }
        return;
      }
      case 2: {
        LogbookView logbookView = (LogbookView) target;
        QsoRecord2 record = (QsoRecord2) payload;
        Runnable identity = (Runnable) data;
        ActivityBinding presenter = (ActivityBinding) logbookView.presenter;
        TaskRunnable5 onComplete = new TaskRunnable5(0, identity);
        RadioDeviceController controller = presenter.activity.services.deviceController;
        AtomicReference guard = (AtomicReference) controller.controller;
        QsoCommitter committer = (QsoCommitter) controller.audioManager;
        MainActivityBridge host = committer.host;
        if (record != null) {
          SpotSupport intent = new SpotSupport(10);
          do {
            // Winning compareAndSet from null claims the single deletion slot. A lost race retries
            // only while the guard reads null again; once another intent holds it, the loop exits
            // to the busy message.
            if (guard.compareAndSet(null, intent)) {
              // If the mutation cannot be queued, the guard is released and the user is told; a
              // queued deletion keeps the guard.
              if (!committer.queueMutation("delete-qso", new DeleteQsoMutation(controller, record, intent, onComplete))) {
                // Release the guard unless another thread has already replaced it.
                while (!guard.compareAndSet(intent, null) && guard.get() == intent) {}
                host.showMessage("QSO deletion could not start because background work is unavailable.");
              }
              return;
            }
          } while (guard.get() == null);
          host.showMessage("Another QSO deletion is still finishing.");
        }
        return;
      }
      case 3: {
        LotwBackupDialogController controller = (LotwBackupDialogController) target;
        byte[] bytes = (byte[]) payload;
        BackupPayload payload = (BackupPayload) data;
        TextView title = controller.backupTitle;
        if (title != null) {
          title.setText(R.string.lotw_backup_saving);
        }
        controller.listView.accept(bytes, payload);
        return;
      }
      case 4: {
        FtMode[] modes = (FtMode[]) target;
        // The mode chooser (ActionRunnable3) passes the CW receive switch and the mode consumer.
        Runnable fallback = (Runnable) payload;
        java.util.function.Consumer onMode = (java.util.function.Consumer) data;
        // The index one past the last mode is the extra item; with three modes, item 3 runs the
        // fallback. The dialog is dismissed in both cases.
        if (which == modes.length) {
          fallback.run();
        } else {
          onMode.accept(modes[which]);
        }
        dialog.dismiss();
        return;
      }
      case 5: {
        QrzPanel panel = (QrzPanel) target;
        TextView control = (TextView) payload;
        CompoundButton checkBox = (CheckBox) data;
        TextView statusView = (TextView) panel.statusView;
        // The backfill runs only when the panel still shows the same status control the dialog was
        // built for, so a click from a stale dialog does nothing.
        if (statusView != null && statusView == control) {
          boolean checked = checkBox.isChecked();
          // The panel's feedback holder reaches the runtime hub, whose target is the bridge; the
          // backfill goes to the activity's scoped tasks, as the QRZ logbook commit does.
          DensityHolder feedback = (DensityHolder) panel.metrics;
          PanelTask task = new PanelTask(4, panel, control, checked);
          ((MainActivityBridge) feedback.owner.target).activity.scopedTasks.submit(task, "qrz-logbook-backfill");
        }
        return;
      }
      case 6: {
        DecodeQueue queue = (DecodeQueue) target;
        // The payload is the directed CQ; the queue's status reporter is the receive host.
        CqMessage cqTarget = (CqMessage) payload;
        String reason = (String) data;
        ReceiveHostAdapter host = (ReceiveHostAdapter) queue.statusReporter;
        String call = cqTarget.call;
        host.showStatus("Did not respond to " + call + "; its CQ was directed elsewhere.");
        // The log line records the call and the cancel reason through the session host.
        String message = "CQ target directed-CQ confirmation canceled: call="
            + call + " reason='" + reason + "'";
        ((ActivityBinding) host.activity.session.host).log(message);
        return;
      }
      case 7: {
        View mapView = (MapView) target;
        // MapView's path-outlook button: its path listener and the tapped spot.
        SwitchedCallback marker = (SwitchedCallback) payload;
        Spot2 spot = (Spot2) data;
        // Posting to the map view defers the path-outlook task to the view's message queue instead
        // of running it inside the click.
        mapView.post(new CarrierTask(3, marker, spot));
        return;
      }
      default: {
        ClockHost activity = (ClockHost) target;
        String callsign = (String) data;
        Runnable confirmedReload = (Runnable) payload;
        DecodeQueue queue = (DecodeQueue) activity.decodeQueue;
        // The follow-up task runs only when the dialog's callsign matches the operator callsign;
        // the reload runs in every case.
        if (BelletoUtils.callsignsMatch(callsign,
            (String) ((ActivityValueSupplier) queue.operatorCallsign).get())) {
          ((FollowUpTask) queue.followUpTask).run();
        }
        confirmedReload.run();
        return;
      }
    }
  }

  /**
   * Parameters come in the order target, payload, data, which is not the order the fields are
   * declared in.
   */
  public DialogAction(Object target, Object payload, Object data, int mode) {
    this.mode = mode;
    this.target = target;
    this.payload = payload;
    this.data = data;
  }
}
