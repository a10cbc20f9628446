/*
 * Runs when the dialog is shown. It styles the dialog through the host's support object, then
 * gives the positive button a ReferenceSubmitListener carrying all the dialog's inputs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class DialogShowListener7 implements DialogInterface.OnShowListener {
	public final DecodeQueue host;

	public final AlertDialog dialog;

	public final ArrayList items;

	public final boolean[] checked;

	public final ProgramId settings;

	public final ActivationRecord activity;

	public final ArrayList labels;

	public final EditText input;

	public final TextView status;

	public DialogShowListener7(ActivationRecord activity, DecodeQueue host, ProgramId settings, AlertDialog dialog,
						EditText input, TextView status, ArrayList items, ArrayList labels, boolean[] checked) {
		this.host = host;
		this.dialog = dialog;
		this.items = items;
		this.checked = checked;
		this.settings = settings;
		this.activity = activity;
		this.labels = labels;
		this.input = input;
		this.status = status;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		DecodeQueue host = this.host;
		((AppSupport) host.support).styleDialog(dialog);
		// getButton(-1) is DialogInterface.BUTTON_POSITIVE, and it returns the button only after
		// the dialog is shown, which is why this runs in onShow. Setting the button's own click
		// listener replaces the default handling, which would dismiss the dialog on every press.
		dialog.getButton(-1).setOnClickListener(
				new ReferenceSubmitListener(activity, host, settings, dialog, input, status, items, labels,
						checked));
	}
}
