/*
 * Routes clicks on the LoTW backup dialog's buttons by the action code given at construction. Some
 * codes run a task held by the controller straight away, some first set a progress text, and two
 * show a confirmation whose positive button runs a ConfirmClickListener2.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.belleto.app.R;

public final class LotwClickListener implements View.OnClickListener {
	public final int action;

	public final LotwBackupDialogController panel;

	public LotwClickListener(LotwBackupDialogController panel, int type) {
		action = type;
		this.panel = panel;
	}

	@Override
	public final void onClick(View view) {
		LotwBackupDialogController panel;
		// Codes 0 to 7 are handled by name; any other code runs the retry task.
		switch (action) {
			case 0:

				panel = this.panel;
				panel.settings.run();
				return;

			case 1:
				panel = this.panel;
				TextView label = panel.progressLabel;
				// Each label is checked for null; the task runs either way.
				if (label != null) {
					label.setText(R.string.lotw_local_signing_checking);
				}

				panel.importButton.run();
				return;

			case 2:
				panel = this.panel;
				panel.getClass();

				// Forgetting the backup needs confirmation. The positive button passes code 1 to
				// ConfirmClickListener2, and cancel only closes.
				panel.showDialog(new AlertDialog.Builder(panel.activity).setMessage(R.string.lotw_backup_forget_confirm)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(R.string.lotw_backup_forget,
								new ConfirmClickListener2(panel, 1))
						.create(), new NoOpRunnable());


				return;

			case 3:
				panel = this.panel;
				// showing is set before the check starts, and the typed name and password are
				// passed on as plain strings.
				panel.showing = true;

				label = panel.resultLabel;
				if (label != null) {
					label.setText(R.string.lotw_report_checking);
				}

				panel.progressBar.accept(panel.nameInput.getText().toString(), panel.passwordInput.getText().toString());
				return;

			case 4:
				panel = this.panel;
				panel.backupTask.run();
				return;

			case 5:
				panel = this.panel;
				panel.restoreTask.run();
				return;

			case 6:
				panel = this.panel;
				panel.getClass();

				// Removing the report login is confirmed the same way, with code 0.
				panel.showDialog(new AlertDialog.Builder(panel.activity).setMessage(R.string.lotw_report_remove_confirm)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(R.string.lotw_report_remove_action,
								new ConfirmClickListener2(panel, 0))
						.create(), new NoOpRunnable());


				return;

			case 7:
				panel = this.panel;

				label = panel.backupSubtitle;
				if (label != null) {
					label.setText(R.string.lotw_enabling_uploads);
				}

				panel.helpButton.run();
				return;

			default:
				panel = this.panel;
				panel.retryButton.run();
				return;
		}
	}
}
