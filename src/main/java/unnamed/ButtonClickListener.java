/*
 * Handles clicks on the ClubLog panel's buttons, with action choosing what happens. 0 restarts an
 * active upload, 1 and 2 run the panel's primary and secondary callbacks, and 3 schedules a stop.
 * Any other value opens a confirmation dialog for forgetting, which owner.dialog tracks so a new
 * one replaces the one already shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.belleto.app.R;

public final class ButtonClickListener implements View.OnClickListener {
	public final int action;
	public final ClubLogPanel owner;

	public ButtonClickListener(ClubLogPanel owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		int i = this.action;
		ClubLogPanel owner = this.owner;
		switch (i) {
			case 0: {
				// The restart reuses the current upload target and happens only while the upload
				// is active and the log is ready; the status is refreshed in both cases.
				if (owner.clubLog.uploadStatus.active && owner.clubLog.isReady()) {
					owner.clubLog.reset();
					owner.clubLog.start(owner.clubLog.uploadStatus.target);
				}
				owner.refreshStatus();
				return;
			}
			case 1:
				owner.primaryListener.run();
				return;
			case 2:
				owner.secondaryListener.run();
				return;
			case 3:
				if (!owner.taskRunner.schedule(new ModeChangeAction(1, owner, owner.pendingKey, false), "clublog-stop")) {
					// The stopping text is shown only when schedule returns false for the
					// "clublog-stop" task.
					owner.statusView.setText(R.string.clublog_stopping);
				}
				return;
			default:
				break;
		}
		AlertDialog dismissListener = new AlertDialog.Builder(owner.context).setMessage(R.string.clublog_forget_confirm).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.clublog_forget_action, new DialogClickListener(2, owner)).create();
		// The previous dialog is dismissed before the new one is stored, so owner.dialog refers to
		// the dialog on screen.
		Dialog previous = owner.dialog;
		if (previous != null) {
			previous.dismiss();
		}
		owner.dialog = dismissListener;
		dismissListener.setOnDismissListener(new DismissListener3(4, owner, dismissListener));
		// If show throws, the dialog is dismissed and the status line, when present, reports that
		// confirmation is unavailable; the click does not fail.
		try {
			dismissListener.show();
		} catch (RuntimeException | LinkageError e) {
			dismissListener.dismiss();
			TextView statusView = owner.statusView;
			if (statusView != null) {
				statusView.setText(R.string.workspace_confirmation_unavailable);
			}
		}
	}
}
