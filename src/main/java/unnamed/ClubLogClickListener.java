package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.belleto.app.R;

public final class ClubLogClickListener implements View.OnClickListener {
	public final ClubLogPanel owner;
	public final Button actionButton;
	public final EditText callsignInput;
	public final EditText secondInput;
	public final int mode;

	public ClubLogClickListener(final ClubLogPanel owner, final EditText callsignInput, final EditText secondInput, final Button actionButton, final int mode) {
		super();
		this.mode = mode;
		this.owner = owner;
		this.callsignInput = callsignInput;
		this.secondInput = secondInput;
		this.actionButton = actionButton;
	}

	@Override
	public final void onClick(final View p1) {
		// Mode 0 runs the ClubLog check and every other mode runs the enable task. Both read the
		// pending key and both fields at click time.
		switch (this.mode) {
			default: {
				final ClubLogPanel owner = this.owner;
				final Object o = owner.pendingKey;
				final String string = this.callsignInput.getText().toString();
				final String string2 = this.secondInput.getText().toString();
				final Button actionButton = this.actionButton;
				// The button is disabled before submitting so a second tap cannot queue another
				// task. If the runner refuses the task, the button is re-enabled and the
				// stopping-unsaved status is shown.
				actionButton.setEnabled(false);
				if (!owner.taskRunner.activity.scopedTasks.submit(new TaskRunnable(owner, string, string2, o, (View)actionButton, this.secondInput, 1), "clublog-enable")) {
					actionButton.setEnabled(true);
					owner.statusView.setText(R.string.clublog_stopping_unsaved);
				}
				return;
			}
			case 0: {
				final ClubLogPanel owner2 = this.owner;
				final Object o2 = owner2.pendingKey;
				final String string3 = this.callsignInput.getText().toString();
				final String string4 = this.secondInput.getText().toString();
				final Button actionButton2 = this.actionButton;
				actionButton2.setEnabled(false);
				if (!owner2.taskRunner.activity.scopedTasks.submit(new CheckTask(owner2, string3, string4, o2, (View)actionButton2, 3), "clublog-check")) {
					actionButton2.setEnabled(true);
					owner2.statusView.setText(R.string.clublog_stopping_unsaved);
					return;
				}
			}
		}
	}
}
