/*
 * Runs one LoTW action, chosen by taskType, against an OperatorPanel. Most codes submit a
 * background task to the panel's LogbookRepository, and if submit refuses it, write a "stopping"
 * message into the dialog instead. Codes 5 to 7 do the work themselves and hand the outcome back
 * through runOnHost. Codes 3 and 4 submit codes 5 and 6 of this same class, so enabling and
 * stopping uploads are two steps: submit, then run and report.
 */
package unnamed;

import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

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
				// The backup import controller holds the LoTW message channel third and the backup
				// dialog fourth.
				RadioOperatingController controller = (RadioOperatingController) owner.host;
				LogbookRepository scheduler = (LogbookRepository) controller.third;
				BackupTask task = new BackupTask(controller, 1);
				// submit returns false when the screen's tasks refuse the task. The dialog then
				// states that the backup was left in place, so the request is not silently
				// dropped.
				if (!scheduler.submit(task, "lotw-backup-forget")) {
					((LotwBackupDialogController) controller.fourth)
							.setProgressText("BelleTo is stopping; the backup was not removed.");
				}

				break;
			}
			case 1: {
				QsoLogStore controller = (QsoLogStore) owner.provider;
				LogbookRepository scheduler = (LogbookRepository) owner.session;
				SigningCheckTask task = new SigningCheckTask(controller, 0);
				if (!scheduler.submit(task, "lotw-local-signing-check")) {
					TextView label = ((LotwBackupDialogController) owner.gpsState).progressLabel;
					if (label != null) {
						label.setText("BelleTo is stopping; local signing was not checked.");
					}
				}

				break;
			}
			case 2: {
				OperatorPanel controller = owner;
				// The generation is incremented before the task is built, so the task carries the
				// new value. The default case increments the same counter.
				long newGeneration = ((AtomicLong) controller.statusText).incrementAndGet();
				LogbookRepository scheduler = (LogbookRepository) controller.session;
				ReviewSnapshotTask task = new ReviewSnapshotTask(controller, newGeneration, 1);
				if (!scheduler.submit(task, "lotw-report-forget")) {
					((LotwBackupDialogController) controller.gpsState)
							.setResultText("BelleTo is stopping; LoTW report login was not removed.");
				}

				break;
			}
			case 3: {
				OperatorPanel controller = owner;
				LogbookRepository scheduler = (LogbookRepository) controller.session;
				// Enabling is submitted as code 5 of this class under the name lotw-enable.
				LotwCommand task = new LotwCommand(controller, 5);
				if (!scheduler.submit(task, "lotw-enable")) {
					TextView label = ((LotwBackupDialogController) controller.gpsState).backupSubtitle;
					if (label != null) {
						label.setText("BelleTo is stopping; LoTW was not enabled.");
					}
				}

				break;
			}
			case 4: {
				OperatorPanel controller = owner;
				LogbookRepository scheduler = (LogbookRepository) controller.session;
				LotwCommand task = new LotwCommand(controller, 6);
				if (!scheduler.submit(task, "lotw-stop")) {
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
				// Uploads are scheduled from the repository's host time. Any Exception or
				// LinkageError is published as an ENABLE_FAILED event naming only the exception
				// class, and becomes a "not ready" message. Either outcome ends in one SwitchTask
				// run on the host.
				try {
					LotwUploadManager sync = (LotwUploadManager) controller.state;
					LogbookRepository scheduler = (LogbookRepository) controller.session;
					sync.scheduleUpload(scheduler.hostTime());
					message = "LoTW uploads enabled for "
							+ ((LotwUploadManager) controller.state).stateStore.loadLotwDelivery().callsign + ".";
				} catch (Exception | LinkageError failure) {
					Throwable err = (Throwable) failure;
					((LogbookRepository) controller.session).publish(
							"LOTW|event=ENABLE_FAILED|error=" + err.getClass().getSimpleName());
					message = "LoTW is not ready: " + err.getMessage();
				}

				((LogbookRepository) controller.session).runOnHost(new SwitchTask(8, controller, message));
				break;
			}
			case 6: {
				OperatorPanel controller = owner;
				// stopUploads reports whether uploads were active, and that flag is handed to the
				// host task.
				boolean wasActive = ((LotwUploadManager) controller.state).stopUploads();
				((LogbookRepository) controller.session).runOnHost(new ToggleResultTask(controller, wasActive, 1));
				break;
			}
			case 7: {
				OperatorPanel controller = owner;
				LotwUploadManager uploadManager = (LotwUploadManager) controller.state;
				// The login stays empty if reading the saved access fails, and a fallback status
				// text is shown instead.
				String reportLogin = "";
				// The report access (saved login and its cached status) is the panel's metrics slot in the
				// LoTW role.
				ReceiveWindowHistory history = (ReceiveWindowHistory) controller.metrics;
				LogbookRepository repo = (LogbookRepository) controller.session;
				String historyStatus;
				try {
					String savedLogin = history.readLotwLogin();
					// The status says whether the saved access was checked for the current station call.
					historyStatus = history.describeLotwStatus(((SettingsStore) repo.sessionKey).getCallsign());
					reportLogin = savedLogin;
				} catch (RuntimeException | LinkageError failure) {
					historyStatus = "Saved LoTW report access is unavailable; check it again.";
				}
				String importStatus;
				// An empty checkpoint label means nothing is paused, so no import status is shown.
				// A GeneralSecurityException is treated the same way without an event. Other
				// failures publish CHECKPOINT_STATUS_UNAVAILABLE with the exception class name.
				try {
					String checkpoint = uploadManager.checkpointLabel(uploadManager.loadCheckpoint());
					if (checkpoint.isEmpty()) {
						importStatus = "";
					} else {
						importStatus = "LoTW history paused. Tap Import or resume to continue through "
								+ checkpoint + ".";
					}
				} catch (GeneralSecurityException failure) {
					importStatus = "";
				} catch (Exception | LinkageError failure) {
					repo.publish("LOTW_HISTORY|event=CHECKPOINT_STATUS_UNAVAILABLE|error="
							+ failure.getClass().getSimpleName());
					importStatus = "";
				}
				// All three texts reach the host together in one LotwStatusTask.
				repo.runOnHost(new LotwStatusTask(controller, reportLogin, historyStatus, importStatus, 9));
				break;
			}
			case 8: {
				RadioOperatingController controller = (RadioOperatingController) owner.host;
				LogbookRepository scheduler = (LogbookRepository) controller.third;
				// BackupTask code 0 reads the backup status, while case 0 uses code 1 to forget
				// it.
				BackupTask task = new BackupTask(controller, 0);
				if (!scheduler.submit(task, "lotw-backup-status")) {
					((LotwBackupDialogController) controller.fourth)
							.setProgressText("BelleTo is stopping; the backup was not read.");
				}

				break;
			}
			default: {
				// Resets the dialog and increments both counters, statusText and callback.
				OperatorPanel controller = owner;
				((LotwBackupDialogController) controller.gpsState).reset();
				((AtomicLong) controller.statusText).incrementAndGet();
				((AtomicLong) controller.callback).incrementAndGet();
				break;
			}
		}
	}
}
