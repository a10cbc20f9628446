/*
 * Runs one of twenty click actions, chosen by the kind fixed at construction, on two untyped
 * inputs that each branch casts to the types it needs. The actions include dismissing a dialog and
 * then running a callback, submitting logbook batches, saving antenna settings, opening pick lists
 * and confirmations, retuning from a typed frequency, and toggling the TX offset lock now or at
 * the next transmit. Any kind from 0 to 19 has its own branch, and every other value switches the
 * workspace page. The only state is the three final fields, which are read again on each click.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one action. kind selects the branch of onClick, and firstArg and secondArg
 * must have the types that branch casts them to, or the click fails with a ClassCastException.
 */
public final class ActionClickListener6 implements View.OnClickListener {
   public final int kind;
   public final Object firstArg;
   public final Object secondArg;

   /**
    * Argument types are not checked here; a wrong type only shows up when a click casts it.
    */
   public ActionClickListener6(int kind, Object firstArg, Object secondArg) {
      this.kind = kind;
      this.firstArg = firstArg;
      this.secondArg = secondArg;
   }

   @Override
   public final void onClick(View view) {
      int kind = this.kind;
      switch (kind) {
         // The dialog is dismissed before the callback runs. firstArg must be the AlertDialog and
         // secondArg the CallbackTask.
         case 0 -> {
            AlertDialog dialog = (AlertDialog)this.firstArg;
            CallbackTask callback = (CallbackTask)this.secondArg;
            dialog.dismiss();
            callback.run();
         }
         case 1 -> {
            ActivationDialogController controller = (ActivationDialogController)this.firstArg;
            Activation record = (Activation)this.secondArg;
            LogbookView logbook = ((MainActivityBridge)controller.session.primary).activity.panel.logbook;
            // Nothing is submitted while the summary's tasks are closed or the record isn't ready.
            // Otherwise the batch holds the record, then every related entry in the list's order.
            if (!((ScopedTasks)logbook.summary).isClosed() && record.isReady()) {
               RecordBatch batch = new RecordBatch(record);
               ArrayList entries = ((RecordIndex)logbook.owner).relatedEntries(record);
               int size = entries.size();
               int index = 0;
               while (index < size) {
                  Object entry = entries.get(index);
                  index++;
                  batch.add((RecordEntry)entry);
               }

               logbook.submitBatch(batch, null);
            }
         }
         case 2 -> {
            RadioDeviceController device = (RadioDeviceController)this.firstArg;
            View saveButton = (Button)this.secondArg;
            String heightText;
            // A null editor text becomes an empty string, so the trim call never sees null.
            if (((EditText)device.controller).getText() == null) {
               heightText = "";
            } else {
               heightText = ((EditText)device.controller).getText().toString().trim();
            }

            double height;
            try {
               // Unparsable input puts the required-height error on the field and returns before
               // the save button is disabled, so the user can correct it and save again.
               height = Clock.parseDecimal(heightText);
            } catch (NumberFormatException e) {
               ((EditText)device.controller).setError(((Activity)device.useCardCorners).getString(R.string.antenna_height_required));
               return;
            }

            // Heights entered in imperial units are stored in metres.
            double heightMeters = height;
            // Any system other than metric is read as feet: for example 33 ft × 0.3048 gives
            // 10.0584 m.
            if ((MeasurementSystem)device.usbManager != MeasurementSystem.METRIC) {
               heightMeters = height * 0.3048D;
            }

            int[] options = CodeUtils.enumValues(4);
            int position = ((Spinner)device.qsoController).getSelectedItemPosition();
            int option;
            // A spinner position outside the option table, such as -1 when nothing is selected,
            // falls back to option 4.
            if (position < 0 || position >= options.length) {
               option = 4;
            } else {
               option = options[position];
            }

            ObserverConditions conditions = new ObserverConditions(heightMeters, option);
            // The button is disabled before the save starts, and the same button is handed to the
            // onSaved handler together with the conditions.
            saveButton.setEnabled(false);
            RadioOperatingController operating = (RadioOperatingController)device.qsoLauncher;
            // The save runs through the settings runner under the task name shown: a CallableTask
            // on the operating controller whose result goes to a handler chained to onSaved.
            ResultHandler onSaved = new ResultHandler(device, saveButton, conditions, 1);
            ((MainActivity)device.useCardCorners).settingsRunner
               .execute("antenna-settings-save", new CallableTask(5, operating, conditions), new ResultHandler(operating, conditions, onSaved, 14), null);
         }
         case 3 -> {
            DialogHandle handle = (DialogHandle)this.firstArg;
            DecoderSettingsView card = (DecoderSettingsView)this.secondArg;
            // Reset: the options go back to those of the chosen effort.
            DecoderOptions settings = handle.listener.toDecoderOptions();
            // The handle keeps the same options object the card is refreshed from, so the handle
            // and the card agree.
            handle.presenter = settings;
            card.applySettings(handle.listener, settings);
         }
         case 4 -> {
            // Opens a pick list of the logbook's mode labels. A pick goes to a DialogClickListener
            // bound to the mode input, and cancel only closes the list.
            LogbookView logbook = (LogbookView)this.firstArg;
            EditText modeInput = (EditText)this.secondArg;
            ((ScopedTasks)logbook.summary)
               .showDialog(
                  new AlertDialog.Builder((Activity)logbook.host)
                     .setTitle(R.string.logbook_field_mode)
                     .setItems((CharSequence[])logbook.modeLabels().toArray(new String[0]), new DialogClickListener(6, modeInput))
                     .setNegativeButton(R.string.action_cancel, null)
                     .create()
               );
         }
         case 5 -> {
            LogbookView logbook = (LogbookView)this.firstArg;
            // Sharing needs confirmation: only the positive button acts, passing the logbook and
            // diagnostics on.
            QsoDiagnostics diagnostics = (QsoDiagnostics)this.secondArg;
            ((ScopedTasks)logbook.summary)
               .showDialog(
                  new AlertDialog.Builder((Activity)logbook.host)
                     .setTitle(R.string.logbook_share_qso_confirm_title)
                     .setMessage(R.string.logbook_share_qso_confirm_message)
                     .setNegativeButton(R.string.action_cancel, null)
                     .setPositiveButton(R.string.logbook_share_action, new DialogClickListener2(5, logbook, diagnostics))
                     .create()
               );
         }
         case 6 -> {
            int[] counter = (int[])this.firstArg;
            Runnable[] actions = (Runnable[])this.secondArg;
            // The counter in the one-element array is reset to zero before the first stored action
            // runs, so that action sees the reset value.
            counter[0] = 0;
            actions[0].run();
         }
         // Opens manual QSO entry with the runnable held in slot 0 of the shared array.
         case 7 -> {
            ((LogbookView)this.firstArg).showManualQso(((Runnable[])this.secondArg)[0], null);
         }
         case 8 -> {
            MainPanelController panelController = (MainPanelController)this.secondArg;
            Dialog dialog = (AlertDialog)this.firstArg;
            MainActivity activity = panelController.host.activity;

            try {
               // A parse failure surfaces as IllegalArgumentException, which includes
               // NumberFormatException. Its message goes on the input, and the dialog stays open.
               // The shared edit field serves as the frequency input (ClickActionHandler's frequency dialog).
               long frequencyHz = BelletoUtils.parseFrequencyHz(activity.views.callsignEdit.getText().toString());
               // The dialog closes only when tune reports success. A false result leaves it open
               // and shows no error.
               if (activity.tuneSession.tune(frequencyHz, "Frequency change", true)) {
                  dialog.dismiss();
               }
            } catch (IllegalArgumentException e) {
               activity.views.callsignEdit.setError(e.getMessage());
            }
         }
         case 9 -> {
            // The operator card's hunter section and the status it was rendered from: the
            // suspended QSOs to resume.
            HunterHost device = (HunterHost)this.firstArg;
            OperatingStatus status = (OperatingStatus)this.secondArg;
            // Each suspended QSO becomes one label through SwitchFunction, so the list shown
            // follows the order of status.suspended.
            String[] labels = (String[])((List)status.suspended)
               .stream()
               .map(new SwitchFunction(1, device))
               .toArray(new StringArrayFactory(0));
            // The dialog is shown through the activity's dialog manager, reached by way of the
            // bridge chain, rather than by calling show on it.
            CqTransmitBridge handler = device.host.bridge;
            AlertDialog dialog = new AlertDialog.Builder(device.context)
               .setTitle(R.string.operator_resume_title)
               .setItems(labels, new DialogClickListener2(7, device, status))
               .setNegativeButton(R.string.action_cancel, null)
               .create();
            ((MainActivityBridge)handler.host.bridge).activity.services.dialogManager.showDialog(dialog, null, null);
         }
         // Kinds 10 and 11 do the same thing: they pass the store's target descriptor to the
         // consumer.
         case 10 -> {
            JsonlBackupStore store = (JsonlBackupStore)this.firstArg;
            ((EventConsumer)this.secondArg).accept((Descriptor)store.target);
         }
         case 11 -> {
            JsonlBackupStore store = (JsonlBackupStore)this.firstArg;
            ((EventConsumer)this.secondArg).accept((Descriptor)store.target);
         }
         case 12 -> {
            DialogHost host = (DialogHost)this.firstArg;
            ActivityEntry entry = (ActivityEntry)this.secondArg;
            // The entry's reference is removed before the refresh, so the host redraws without it.
            host.items.remove(entry.reference);
            host.refresh();
         }
         case 13 -> {
            DialogHost host = (DialogHost)this.secondArg;
            ((AlertDialog)this.firstArg).dismiss();
            // The dialog is dismissed before the lookup starts. The lookup runs for the CANPARKS
            // program with an empty query, and its result goes to an ActionConsumer3 bound to the
            // host.
            host.launcher.startLookup(ProgramId.CANPARKS, true, "", host.handle, new ActionConsumer3(11, host));
         }
         case 14 -> {
            LogbookView logbook = (LogbookView)this.firstArg;
            LogEntry entry = (LogEntry)this.secondArg;
            ((EventConsumer)logbook.secondary).accept(entry.payload);
         }
         case 15 -> {
            LogbookView logbook = (LogbookView)this.firstArg;
            QueueSnapshot snapshot = (QueueSnapshot)this.secondArg;
            ((EventConsumer)logbook.workspace)
               .accept(
                  new AlertDialog.Builder((Context)logbook.owner)
                     .setTitle(R.string.workspace_candidates)
                     .setItems(
                        (CharSequence[])snapshot.activity
                           .stream()
                           .map(row -> {
                              // A row shows the call with the queue's description of it, or with its
                              // last CQ text when there is no description.
                              QueueActivity entry = (QueueActivity) row;
                              // For example, callsign N0CALL with an empty description and the
                              // text CQ POTA gives the label "N0CALL  CQ POTA", with two spaces
                              // after the call.
                              return entry.callsign + "  " + (entry.description.isEmpty() ? entry.text : entry.description);
                           })
                           .toArray(new StringArrayFactory(1)),
                        new DialogClickListener2(11, logbook, snapshot)
                     )
                     .setNegativeButton(R.string.action_close, null)
                     .create()
               );
         }
         case 16 -> {
            // A stage chip of the QSO card: the card's stage callback gets its record and stage.
            QsoCardView card = (QsoCardView)this.firstArg;
            StageChip chip = (StageChip)this.secondArg;
            card.palette.accept(chip.recordId, chip.stage);
         }
         case 17 -> {
            Panel sweepDialog = (Panel)this.secondArg;
            Dialog dialog = (AlertDialog)this.firstArg;
            // The sweep is told to stop, with the reason shown, before its dialog is dismissed.
            sweepDialog.sweepState.stopWithReason("Sweep dialog closed; stopping and restoring the radio…");
            dialog.dismiss();
         }
         case 18 -> {
            ((DecodeQueue)this.firstArg).submitInput((EditText)this.secondArg);
         }
         case 19 -> {
            DecodeQueue queue = (DecodeQueue)this.firstArg;
            Button lockButton = (Button)this.secondArg;
            // Every click toggles the lock: the new state is the inverse of the current one.
            boolean wasLocked = queue.isOffsetLocked();
            boolean locked = !wasLocked;
            MainPanelController panelController = queue.offsetOwner();
            // Any popup on the host is closed before the change is tried.
            if (panelController.host.activePopup() != null) {
               panelController.host.activePopup().dismiss();
            }

            OffsetControl offsetControl = panelController.host.activity.txOffsetControl;
            boolean[] deferred = new boolean[]{false};
            // The change runs through tryRun. It is deferred to the next transmit if tryRun
            // refuses it or if the runnable sets the shared flag itself.
            if (!offsetControl.tryRun(new BoolTaskRunnable(offsetControl, deferred, locked, 0))) {
               deferred[0] = true;
            }

            if (deferred[0]) {
               MessageLog pending = offsetControl.pending;
               synchronized (pending) {
                  ArrayList entries = pending.items;
                  // Skip queueing when the same lock change is already the last pending entry.
                  boolean alreadyQueued = false;
                  // Turning the lock off first removes the pending entries that CallsignFilter(9)
                  // matches.
                  if (wasLocked) {
                     entries.removeIf(new CallsignFilter(9));
                  } else if (!entries.isEmpty()) {
                     ArrayList current = pending.items;
                     if (((PhaseInfo)current.get(current.size() - 1)).phase == 2) {
                        current = pending.items;
                        if (((PhaseInfo)current.get(current.size() - 1)).applied) {
                           alreadyQueued = true;
                        }
                     }
                  }

                  if (!alreadyQueued) {
                     // The queued entry has phase 2 and carries the new lock value, which is the
                     // shape the check above looks for.
                     pending.items.add(new PhaseInfo(2, 0, locked));
                  }
               }

               // A deferred change is reported three ways: a short toast, a command queue message
               // naming the mode, and an event log line.
               Toast.makeText(((MainActivityBridge)offsetControl.bridge).activity, "TX offset mode will change for the next transmit.", Toast.LENGTH_SHORT).show();
               MainActivityBridge bridge = (MainActivityBridge)offsetControl.bridge;
               String modeText;
               if (!wasLocked) {
                  modeText = "locked";
               } else {
                  modeText = "follow selected station";
               }

               String message = CodeUtils.appendAndBuild(new StringBuilder("TX offset mode queued for the next transmit: "), modeText, ".");
               ((CommandQueue)bridge.activity.controllers.commandQueue).post(message);
               ((MainActivityBridge)offsetControl.bridge).logEvent("TX offset lock deferred during PTT commitment or RF: locked=" + locked);
            } else {
               String state;
               if (!wasLocked) {
                  state = "locked";
               } else {
                  state = "following selected stations";
               }

               MainActivityBridge bridge = (MainActivityBridge)offsetControl.bridge;
               String toastText = "TX offset ".concat(state);
               Toast.makeText(bridge.activity, toastText, Toast.LENGTH_SHORT).show();
               bridge = (MainActivityBridge)offsetControl.bridge;
               StringBuilder builder = CodeUtils.builderOf("TX offset ", state, " at ");
               builder.append(offsetControl.txOffsetHz()).append(" Hz");
               String message = builder.toString();
               ((CommandQueue)bridge.activity.controllers.commandQueue).post(message);
            }

            // The button shows the new state on both paths, even when the change is only queued.
            DecodeQueue.updateLockButton(lockButton, locked);
            // The change goes to the event log of the bridge that owns the offset control.
            String summary = "TX offset lock changed: locked=" + locked + " offset=" + offsetControl.txOffsetHz() + "Hz";
            // This summary is logged on both paths; on the deferred path it comes after that
            // path's own log line.
            offsetControl.bridge.logEvent(summary);
         }
         // Any kind above 19 or below 0 switches the workspace to the page given in secondArg.
         default -> {
            ((WorkspaceController)this.firstArg).switchTo((PageType)this.secondArg);
         }
      }
   }

   /**
    * For kinds whose first input is the dialog, such as 0, 8, 13 and 17. The parameter order
    * differs from the other constructor: the dialog comes second and kind comes last.
    */
   public ActionClickListener6(Object secondArg, AlertDialog dialog, int kind) {
      this.kind = kind;
      this.secondArg = secondArg;
      this.firstArg = dialog;
   }
}
