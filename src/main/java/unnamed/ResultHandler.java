/*
 * A single Consumer that passes its argument to one of fifteen numbered callbacks, or to a default
 * one, depending on kind. Each callback casts the three captured objects and the argument to the
 * types it expects. The three constructors differ only in which slot each argument is stored in,
 * and the second one always sets kind 4. Several callbacks first check that a view, dialog,
 * activity or scope is still live, then re-enable a button. Kinds 9 to 12 decrement a shared
 * AtomicInteger and post a follow-up task to a UI callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * first, second and third hold whatever the chosen kind casts them to. If a handler is built with
 * objects that do not fit its kind, accept fails with a ClassCastException.
 */
public final class ResultHandler implements Consumer {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  public ResultHandler(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * Always builds a kind 4 handler: onSaved goes into third, action into first and followUp into
   * second.
   */
  public ResultHandler(Runnable onSaved, Action action, TaskRunnable4 followUp) {
    kind = 4;
    this.third = onSaved;
    this.first = action;
    this.second = followUp;
  }

  /**
   * Uses the same slots as the first constructor, except that second is typed as a Button at
   * construction.
   */
  public ResultHandler(Object first, Object third, Button second, int kind) {
    this.kind = kind;
    this.first = first;
    this.third = third;
    this.second = second;
  }

  @Override
  public final void accept(Object arg) {
   // kind selects which callback this instance performs
   switch (this.kind) {
    case 4:
      final Runnable onSaved = (Runnable) this.third;
      final Action action = (Action) this.first;
      final TaskRunnable4 followUp = (TaskRunnable4) this.second;
      final QsoRecord2 savedRecord = (QsoRecord2) arg;
      // onSaved is optional, while action and followUp always run after it, in that order.
      if (onSaved != null) onSaved.run();
action.run();
followUp.run();
      return;
      
    case 5:
      final ArrayList records = (ArrayList) this.first;
      final QsoRecord2 original = (QsoRecord2) this.second;
      final Runnable[] refresh = (Runnable[]) this.third;
      final QsoRecord2 replacement = (QsoRecord2) arg;
      // replace the first entry matching the original record
      for (int index = 0; index < records.size(); index++) {
        final QsoRecord2 candidate = (QsoRecord2) records.get(index);
        // Null entries are skipped. If nothing matches, the list is left unchanged but refresh[0]
        // still runs.
        if (candidate != null && candidate.matchesRecord(original)) {
          records.set(index, replacement);
          break;
        }
      }
      refresh[0].run();
      return;
      
    case 3:
      final QsoDiagnostics qsoDiagnostics = (QsoDiagnostics) arg;
      final LogbookView spotController = (LogbookView) this.first;
      final Button historyButton = (Button) this.second; final boolean[] awaitingHistory = (boolean[]) this.third;
      final Activity activity = (Activity) spotController.host;
      // When awaitingHistory[0] is false the result is ignored entirely, and the history button is
      // not re-enabled.
      if (!awaitingHistory[0]) return;
      historyButton.setEnabled(true);
      // A null diagnostics object only re-enables the button and shows the unavailable toast.
      if (qsoDiagnostics == null) {
        Toast.makeText(activity, R.string.logbook_history_unavailable, Toast.LENGTH_LONG).show();
        return;
      }
      final ActivityBinding presenter = (ActivityBinding) spotController.presenter;
      final ScopedTasks presenterScope = (ScopedTasks) spotController.summary;
      // Once the presenter scope is closed, no dialog is built.
      if (presenterScope.isClosed()) return;
      final LinearLayout layout = spotController.newColumn();
      // Uses 16 dp of padding at the sides and 12 dp at the top and bottom, each converted to
      // pixels for this activity.
      layout.setPadding(DensityUtil.toPx(activity, 16), DensityUtil.toPx(activity, 12), DensityUtil.toPx(activity, 16), DensityUtil.toPx(activity, 12));
      final List<ServiceReceipt> serviceReceipts = qsoDiagnostics.serviceReceipts;
      final StringBuilder builder = new StringBuilder();
      builder.append(qsoDiagnostics.record.callsign).append(" · ").append(qsoDiagnostics.record.adifModeName()).append(" · ").append(qsoDiagnostics.record.frequencyMhz()).append(" MHz\n")
      .append("Local log saved · ").append(QsoDiagnostics.formatEpochMillis(qsoDiagnostics.record.endMillis)).append("\n")
      .append("Recorded exchange events are observations, not independent RF proof. Capture queue or storage failures can leave events absent.\n\n");
      final String archiveStatus = qsoDiagnostics.archiveStatus;
      // READY and UNAVAILABLE both take the detailed path. Any other archive status gets the
      // archive notice in the else branch instead.
      if ("READY".equals(archiveStatus) || "UNAVAILABLE".equals(archiveStatus)) {
        // An empty transaction id means there is no timeline to read, so only the service receipts
        // are listed after the notice.
        if (qsoDiagnostics.transactionId.isEmpty()) {
          builder.append("Detailed exchange events are unavailable for this saved QSO. This can apply to imported, manual, or older contacts, or a timeline archive failure. The local QSO log remains saved.\n");
          for (ServiceReceipt receipt : serviceReceipts) {
            builder.append(QsoDiagnostics.formatEpochMillis(receipt.timestamp)).append(" · Service receipt: ").append(ActivationUtils.describeSubmissionStatus(receipt)).append('\n');
          }
        } else if (qsoDiagnostics.events.isEmpty() && serviceReceipts.isEmpty()) {
          builder.append("No exchange events were retained for this transaction.\n");
        } else {
          // Element 0 of each line is parsed as epoch milliseconds and element 1 is appended as
          // text, so a non-numeric element 0 throws a NumberFormatException.
          final List<String[]> timelineLines = qsoDiagnostics.buildLogLines(false);
          for (String[] line : timelineLines) {
            builder.append(QsoDiagnostics.formatEpochMillis(Long.parseLong(line[0]))).append(" · ").append(line[1]).append('\n');
          }
          builder.append("History retains at most 192 exchange events and 32 events per service; earlier events may be absent.\n");
        }
      } else {
        // PENDING reads as pending recovery and SOURCE_UNAVAILABLE as source unavailable; every
        // other status reads as failed.
        builder.append("Detailed exchange history archive ").append(archiveStatus.equals("PENDING") ? "is pending recovery" : (archiveStatus.equals("SOURCE_UNAVAILABLE") ? "source is unavailable" : "failed")).append(". The local QSO log remains saved. ")
        .append(archiveStatus.equals("SOURCE_UNAVAILABLE") ? "Source events are unavailable and cannot be reconstructed here.\n" : "Retained source events may be recovered on restart; missing source events cannot be reconstructed.\n");
        for (ServiceReceipt receipt : serviceReceipts) {
          builder.append(QsoDiagnostics.formatEpochMillis(receipt.timestamp)).append(" · Service receipt: ").append(ActivationUtils.describeSubmissionStatus(receipt)).append('\n');
        }
      }
      builder.append("\nUnknown unless recorded above: capture/decode and response-request/callback timing. Not recorded here: raw audio, TX audio offset, radio-side CAT/PTT timing, and RF confirmation. A repeated message is not automatically classified as a retry.");
      final TextView timelineView = spotController.createTextView(builder.toString()); timelineView.setTag("qso-timeline"); timelineView.setTextIsSelectable(true);
      layout.addView(timelineView);
      final Button shareButton = new Button(activity); shareButton.setText(R.string.logbook_share_qso_diagnostics); shareButton.setTag("qso-share-diagnostics");
      presenter.styleButton(shareButton);
      shareButton.setOnClickListener(new ActionClickListener6(5, spotController, qsoDiagnostics));
      layout.addView(shareButton);
      final ScrollView scrollView = new ScrollView(activity); scrollView.addView(layout);
      final AlertDialog historyDialog = new AlertDialog.Builder(activity).setTitle(R.string.logbook_what_happened).setView(scrollView).setPositiveButton(R.string.action_done, null).create();
      // The dialog is tracked and shown only if the scope accepts it.
      if (presenterScope.showDialog(historyDialog)) { presenter.trackDialog(historyDialog); historyDialog.show(); }
      return;
      
    case 1:
      final RadioDeviceController hunterHost = (RadioDeviceController) this.first;
      final Button saveButton = (Button) this.second;
      final ObserverConditions conditions = (ObserverConditions) this.third;
      final Boolean successful = (Boolean) arg;
      final Activity hostActivity = (Activity) hunterHost.useCardCorners;
      // Nothing happens once the activity is finishing or destroyed, so the button is not touched
      // on a dead screen.
      if (hostActivity.isFinishing() || hostActivity.isDestroyed()) return;
      saveButton.setEnabled(true);
      // A false result puts the failure text on the controller's input and skips applying the
      // conditions.
      if (!successful) { ((EditText) hunterHost.controller).setError(hostActivity.getString(R.string.antenna_settings_save_failed)); return; }
      hunterHost.showDistance(conditions);
      ((DispatchTask5) hunterHost.audioManager).run();
      return;
      
    case 2:
      final OperatorPanel operatorPanel = (OperatorPanel) this.first;
      final TxAttempt attempt = (TxAttempt) this.second;
      final ReleaseToken batch = (ReleaseToken) this.third;
      final TxTrace trace = (TxTrace) arg;
      // Failures in the stats record call are swallowed; only RuntimeException and LinkageError
      // are caught.
      try { ((TxCoordinator) operatorPanel.context).stats.record(attempt, batch.id, trace.cq); } catch (RuntimeException | LinkageError ignored) {}
      return;
      
    case 0:
      final AppSupport holder = (AppSupport) this.first; final View applyButton = (Button) this.second; final Runnable onSuccess = (Runnable) this.third;
      final Outcome checkOutcome = (Outcome) arg; final CheckBox checkBox = (CheckBox) holder.primary;
      // Returns before re-enabling anything if the checkbox is no longer attached to a window.
      if (!checkBox.isAttachedToWindow()) return;
      // A successful outcome clears the checkbox error by passing null, and a failed one shows its
      // message.
      applyButton.setEnabled(true); checkBox.setEnabled(true); checkBox.setError(checkOutcome.success ? null : checkOutcome.message);
      if (checkOutcome.success) onSuccess.run();
      return;
      
    case 6:
      final AppSupport activityHolder = (AppSupport) this.first; final String completedId = (String) this.second;
      final ManualQsoSaveHandler saveHandler = (ManualQsoSaveHandler) this.third;
      final WriteResult finalResult = (WriteResult) arg;
      // The record id is stored as the credentials' mode when the write succeeded, or when a
      // failed write still names completedId. A null result skips this step.
      if (finalResult != null && (finalResult.isSuccess() || finalResult.qso.recordId.equals(completedId))) {
        final QrzCredentials credentials = (QrzCredentials) activityHolder.secondary;
        final String recordId = finalResult.qso.recordId;
        synchronized(credentials) { credentials.mode = recordId; }
      }
      ((QrzCredentials) activityHolder.secondary).clearSubmode(completedId);
      // The follow-up CallbackTask (kind 11) is posted on the committer's host. If posting throws,
      // the error is logged through logProjectionFailure instead of being thrown.
      try { final QsoCommitter repository = (QsoCommitter) activityHolder.primary; repository.host.post(new CallbackTask(activityHolder, completedId, finalResult, saveHandler, 11)); } catch (RuntimeException | LinkageError uiDispatchFailure) { activityHolder.logProjectionFailure(uiDispatchFailure); }
      return;
      
    case 7:
      final HistoryImporter importer = (HistoryImporter) this.first;
      final MapProvider provider = (MapProvider) this.second; final ActionConsumer3 onDone = (ActionConsumer3) this.third;
      final SettingsResult importResult = (SettingsResult) arg;
      // The import counts as accepted only when the result is ok and its value is exactly
      // Boolean.TRUE; a null or false value counts as rejected.
      final boolean accepted = importResult.isOk() && Boolean.TRUE.equals(importResult.value);
      // provider is kept as the running provider only when the import is accepted, but onDone
      // hears the outcome either way.
      if (accepted) importer.running = provider;
      onDone.accept(accepted);
      return;
      
    case 8:
      final DatabaseTransfer transfer = (DatabaseTransfer) this.first;
      final Dialog progress = (AlertDialog) this.second; final File databaseFile = (File) this.third;
      final String error = ((String) arg);
      final Object[] formatArgs = { error };
      // First dismisses progress, then deletes the database named by databaseFile's file name,
      // then shows the retained-restore message with the error text as its format argument.
      progress.dismiss();
      final Context context = transfer.activity; context.deleteDatabase(databaseFile.getName());
      transfer.showRestoreFailure(context.getString(R.string.operator_database_restore_retained, formatArgs));
      return;
      
    case 9:
      final QsoCompletionController completionHandler = (QsoCompletionController) this.first;
      final QsoRecord2 pendingRecord = (QsoRecord2) this.second;
      final Consumer post = (Consumer) this.third; final TaggedMessage taggedMessage = (TaggedMessage) arg;
      ((AtomicInteger) completionHandler.counter).decrementAndGet();
      completionHandler.callback.post(new CallbackTask(completionHandler, taggedMessage, pendingRecord, post, 26));
      return;
      
    case 10:
      final QsoCompletionController recoveryHandler = (QsoCompletionController) this.first;
      final QsoEntry entry = (QsoEntry) this.second;
      final QsoRecord2 entryRecord = entry.record;
      final SpotRecord channel = (SpotRecord) this.third;
      final Range2 recovery = (Range2) arg;
      final MainActivityBridge ui = recoveryHandler.callback;
      final AtomicInteger startedDecode = (AtomicInteger) recoveryHandler.counter;
      String failureMessage = null;
      boolean recoveryFailed = false;
      // The inner catch turns runtime and linkage errors into a reported recovery failure. The
      // outer catch handles any other throwable by decrementing the counter, posting
      // DeferredRunnable kind 1 and rethrowing.
      try {
        try {
          // A decode is started only when recovery.end is 5. Any other value skips straight to the
          // success post.
          if (recovery.end == 5) recoveryHandler.startDecode(entryRecord, ((DecodeQueue) recoveryHandler.logStore).buildDescriptor(entryRecord, entry.direction, ""));
        } catch (RuntimeException | LinkageError t) {
          // The failure text is the exception message, or the class's simple name when there is no
          // message.
          failureMessage = recoveryHandler.reportRecoveryFailure(entryRecord, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
          recoveryFailed = true;
        }
      } catch (Throwable t) {
        startedDecode.decrementAndGet();
        ui.post(new DeferredRunnable(recoveryHandler, entry, recovery, channel, 1));
        throw t;
      }
      // On both normal paths the counter is decremented once before a single task is posted:
      // DeferredRunnable kind 0 on success, or CheckTask kind 10 with the failure text.
      startedDecode.decrementAndGet();
      if (!recoveryFailed) {
        ui.post(new DeferredRunnable(recoveryHandler, entry, recovery, channel, 0));
      } else {
        ui.post(new CheckTask(recoveryHandler, failureMessage, entry, recovery, channel, 10));
      }
      return;
      
    case 11:
      final QsoCompletionController activationHandler = (QsoCompletionController) this.first; final QsoRecord2 activationRecord = (QsoRecord2) this.second;
      final CallDirection direction = (CallDirection) this.third;
      final TaggedMessage activationMessage = (TaggedMessage) arg;
      final MainActivityBridge activationUi = activationHandler.callback;
      final AtomicInteger activationCount = (AtomicInteger) activationHandler.counter;
      String activationFailure = null;
      boolean activationFailed = false;
      try {
        try {
          // Only a message with code 5 persists the record and starts its decode.
          if (activationMessage.code == 5) activationHandler.startDecode(activationRecord, ((DecodeQueue) activationHandler.logStore).persist(activationRecord, direction, activationMessage.message));
        } catch (RuntimeException | LinkageError t) {
          activationFailure = activationHandler.reportRecoveryFailure(activationRecord, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
          activationFailed = true;
        }
      } catch (Throwable t) {
        // StorageTask kind 0 is posted for an unexpected throwable and kind 1 for a normal finish.
        // A caught runtime or linkage failure posts CallbackTask kind 25 with the reported text
        // instead.
        activationCount.decrementAndGet();
        activationUi.post(new StorageTask(activationHandler, activationMessage, activationRecord, 0));
        throw t;
      }
      activationCount.decrementAndGet();
      if (!activationFailed) {
        activationUi.post(new StorageTask(activationHandler, activationMessage, activationRecord, 1));
        return;
      }
      activationUi.post(new CallbackTask(activationHandler, activationFailure, activationMessage, activationRecord, 25));
      return;
      
    case 12:
      final QsoCompletionController handler = (QsoCompletionController) this.first;
      final AtomicBoolean handled = (AtomicBoolean) this.second;
      final Descriptor descriptor = (Descriptor) this.third;
      final RetentionResult removal = (RetentionResult) arg;
      // compareAndSet lets only the first result through. Later calls that share the same
      // AtomicBoolean return without touching the counter or posting anything.
      if (handled.compareAndSet(false, true)) {
        boolean removed = false;
        final DecodeQueue database = (DecodeQueue) handler.logStore;
        synchronized (database) {
          // The dedupe key leaves pending whenever descriptor is non-null, even when the kind is
          // not REMOVED. removed is true only if the key was present, the kind is REMOVED and
          // removeEntry agrees.
          removed = descriptor != null
              && database.inFlight.remove(descriptor.record.dedupeKey())
              && (removal == RetentionResult.REMOVED && database.removeEntry(descriptor));
        }
        ((AtomicInteger) handler.counter).decrementAndGet();
        // The posted action is told whether the entry was actually removed.
        handler.callback.post(new ModeChangeAction(5, handler, descriptor, removed));
      }
      return;
      
    case 13:
      final StationSetupPanel panel = (StationSetupPanel) this.first;
      final Dialog dialog = (AlertDialog) this.third;
      final Button confirmButton = (Button) this.second; final Outcome saveOutcome = (Outcome) arg;
      // The outcome is ignored once the dialog has closed, and the button stays as it is.
      if (!dialog.isShowing()) return;
      confirmButton.setEnabled(true);
      if (!saveOutcome.success) {
        confirmButton.setError(saveOutcome.message);
      } else {
        final List<String> currentValues = panel.lastValues;
        // If the controls have changed since lastValues was captured, the dialog stays open with a
        // warning. A null lastValues skips this check.
        if (currentValues != null && !currentValues.equals(panel.collectControlValues())) {
          confirmButton.setError(panel.activity.getString(R.string.settings_changed_during_save));
        } else {
          dialog.dismiss();
        }
      }
      return;
      
    case 14:
      final RadioOperatingController controller = (RadioOperatingController) this.first;
      final ObserverConditions requestedState = (ObserverConditions) this.second; final ResultHandler onResult = (ResultHandler) this.third;
      final SettingsResult outcome = (SettingsResult) arg;
      // Uses the same acceptance rule as kind 7: the result must be ok and its value exactly
      // Boolean.TRUE.
      final boolean saved = outcome.isOk() && Boolean.TRUE.equals(outcome.value);
      // The terrain layout keeps the applied conditions in fourth (the state slot).
      if (saved) controller.fourth = requestedState;
      // onResult receives a Boolean, so it must be a kind that casts its argument to Boolean, such
      // as kind 1.
      onResult.accept(saved);
      return;
      
    default:
      final WorkspacePage page = (WorkspacePage) this.first; final PageType was = (PageType) this.third;
      final WorkspaceAcceptor callback = (WorkspaceAcceptor) this.second; final Outcome result = (Outcome) arg;
      // Any kind outside 0 to 14 lands here. A busy page keeps its state as RETAINED without
      // looking at the result.
      if (page.isBusy()) callback.accept(SaveState.RETAINED);
      else if (!result.success) {
        page.updateFeedback(result);
        Toast.makeText((Activity) page.host, result.message, Toast.LENGTH_LONG).show();
        callback.accept(SaveState.RETAINED);
      } else {
        final StationSetupPanel controlPanel = ((MainActivity) ((AppSupport) page.section).primary).views.mapController;
        final List<String> current = controlPanel.lastValues;
        // Uses the same changed-during-save check as kind 13, on the map controller's panel, and a
        // mismatch keeps the state RETAINED.
        if (current != null && !current.equals(controlPanel.collectControlValues())) {
          page.updateFeedback(result);
          callback.accept(SaveState.RETAINED);
        } else {
          // Only a clean match clears dirty, reports the section change with the previous page
          // type and answers READY.
          page.dirty = false; page.onSectionChanged(was);
          callback.accept(SaveState.READY);
        }
      }
      return;
    
   }
}
}
