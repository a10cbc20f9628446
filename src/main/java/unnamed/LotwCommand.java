package unnamed;

import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs one LoTW action chosen by taskType. Cases 0-4 and 8 queue work on the background executor.
 * Cases 5-7 are the background bodies, and they hand their results back to the UI thread.
 */
public final class LotwCommand implements Runnable {

	public final int taskType;

	public final OperatorPanel owner;

	public LotwCommand(OperatorPanel owner, int taskType) {
		this.taskType = taskType;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (taskType) {
			case 0: {
				RadioOperatingController controller = (RadioOperatingController) owner.context;
				TaskScheduler scheduler = (TaskScheduler) controller.coordinator;
				BackupTask task = new BackupTask(controller, 1);
				// scheduleTask returns false when the executor refuses the task. The dialog then
				// states that the backup was left in place, so the request is not silently
				// dropped.
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-backup-forget")) {
					((LotwBackupDialogController) controller.state)
							.setProgressText("BelleTo is stopping; the backup was not removed.");
				}

				break;
			}
			case 1: {
				QsoLogStore controller = (QsoLogStore) owner.theme;
				TaskScheduler scheduler = (TaskScheduler) controller.settings;
				SigningCheckTask task = new SigningCheckTask(controller, 0);
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-local-signing-check")) {
					TextView label = ((LotwBackupDialogController) controller.cache).progressLabel;
					if (label != null) {
						label.setText("BelleTo is stopping; local signing was not checked.");
					}
				}

				break;
			}
			case 2: {
				OperatorPanel controller = owner;
				// The counter is advanced before scheduling, and the task receives the new value.
				// The default case advances this same counter.
				long newGeneration = ((AtomicLong) controller.statusText).incrementAndGet();
				TaskScheduler scheduler = (TaskScheduler) controller.txSession;
				ReviewSnapshotTask task = new ReviewSnapshotTask(controller, newGeneration, 1);
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-report-forget")) {
					((LotwBackupDialogController) controller.gpsState)
							.setResultText("BelleTo is stopping; LoTW report login was not removed.");
				}

				break;
			}
			case 3: {
				OperatorPanel controller = owner;
				TaskScheduler scheduler = (TaskScheduler) controller.txSession;
				// Case 3 queues case 5 on the executor, and case 4 queues case 6. The upload
				// manager calls therefore stay off the calling thread.
				LotwCommand task = new LotwCommand(controller, 5);
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-enable")) {
					TextView label = ((LotwBackupDialogController) controller.gpsState).backupSubtitle;
					if (label != null) {
						label.setText("BelleTo is stopping; LoTW was not enabled.");
					}
				}

				break;
			}
			case 4: {
				OperatorPanel controller = owner;
				TaskScheduler scheduler = (TaskScheduler) controller.txSession;
				LotwCommand task = new LotwCommand(controller, 6);
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-stop")) {
					TextView label = ((LotwBackupDialogController) controller.gpsState).backupSubtitle;
					if (label != null) {
						label.setText("BelleTo is stopping; LoTW was not stopped.");
					}
				}

				break;
			}
			case 5: {
				OperatorPanel controller = owner;
				String message;
				try {
					LotwUploadManager sync = (LotwUploadManager) controller.controller;
					TaskScheduler scheduler = (TaskScheduler) controller.txSession;
					sync.enableUploads(scheduler.currentConfig());
					message = "LoTW uploads enabled for "
							+ ((LotwUploadManager) controller.controller).stateStore.loadLotwDelivery().callsign + ".";
				} catch (Exception | LinkageError failure) {
					Throwable err = (Throwable) failure;
					((TaskScheduler) controller.txSession).log(
							"LOTW|event=ENABLE_FAILED|error=" + err.getClass().getSimpleName());
					message = "LoTW is not ready: " + err.getMessage();
				}

				((TaskScheduler) controller.txSession).runOnUi(new StatusMessageTask(8, controller, message));
				break;
			}
			case 6: {
				OperatorPanel controller = owner;
				boolean wasActive = ((LotwUploadManager) controller.controller).stopUploads();
				((TaskScheduler) controller.txSession).runOnUi(new ToggleResultTask(controller, wasActive, 1));
				break;
			}
			case 7: {
				OperatorPanel controller = owner;
				LotwUploadManager uploadManager = (LotwUploadManager) controller.controller;
				// reportLogin stays empty unless both savedLogin and accessStatus succeed. If
				// accessStatus fails, a login that was already read is dropped.
				String reportLogin = "";
				LotwReportAccess history = (LotwReportAccess) controller.cache;
				TaskScheduler repo = (TaskScheduler) controller.txSession;
				String historyStatus;
				try {
					String savedLogin = history.savedLogin();
					historyStatus = history.accessStatus(((SettingsStore) repo.preferences).snapshot());
					reportLogin = savedLogin;
				} catch (RuntimeException | LinkageError failure) {
					historyStatus = "Saved LoTW report access is unavailable; check it again.";
				}
				String importStatus;
				try {
					String checkpoint = uploadManager.checkpointLabel(uploadManager.loadCheckpoint());
					// An empty checkpoint label means there is nothing to resume, so no import
					// line is shown.
					if (checkpoint.isEmpty()) {
						importStatus = "";
					} else {
						importStatus = "LoTW history paused. Tap Import or resume to continue through "
								+ checkpoint + ".";
					}
				} catch (GeneralSecurityException failure) {
					importStatus = "";
				} catch (Exception | LinkageError failure) {
					repo.log("LOTW_HISTORY|event=CHECKPOINT_STATUS_UNAVAILABLE|error="
							+ failure.getClass().getSimpleName());
					importStatus = "";
				}
				repo.runOnUi(new LotwStatusTask(controller, reportLogin, historyStatus, importStatus, 9));
				break;
			}
			case 8: {
				RadioOperatingController controller = (RadioOperatingController) owner.context;
				TaskScheduler scheduler = (TaskScheduler) controller.coordinator;
				BackupTask task = new BackupTask(controller, 0);
				if (!((BackgroundExecutor) scheduler.executor).scheduleTask(task, "lotw-backup-status")) {
					((LotwBackupDialogController) controller.state)
							.setProgressText("BelleTo is stopping; the backup was not read.");
				}

				break;
			}
			// Any unlisted taskType resets the dialog and advances both counters, including the
			// one case 2 uses.
			default: {
				OperatorPanel controller = owner;
				((LotwBackupDialogController) controller.gpsState).reset();
				((AtomicLong) controller.statusText).incrementAndGet();
				((AtomicLong) controller.callback).incrementAndGet();
				break;
			}
		}
	}
}
