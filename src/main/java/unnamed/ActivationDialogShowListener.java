/*
 * Wires up the activation dialog's positive button once the dialog is shown. It first passes that
 * same dialog to the map listener's dismissDialog. If a positive button exists, it tags the button
 * and gives it a DialogActionListener with every captured value plus action code 0. Clicks on that
 * button then go through that listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.function.BiConsumer;

public final class ActivationDialogShowListener implements DialogInterface.OnShowListener {
	public final ActivationLocationMap map;
	public final AlertDialog dialog;
	public final AlertDialog listDialog;
	public final BiConsumer consumer;
	public final ActivationRecord record;
	public final ProgramId programId;
	public ActivationDialogShowListener(ActivationLocationMap map, AlertDialog dialog, AlertDialog listDialog, BiConsumer consumer, ActivationRecord record, ProgramId programId) {
		this.map = map;
		this.dialog = dialog;
		this.listDialog = listDialog;
		this.consumer = consumer;
		this.record = record;
		this.programId = programId;
	}
	@Override public final void onShow(DialogInterface dialogInterface) {
		final ActivationLocationMap map = this.map;
		map.listener.dismissDialog(dialog);
		View btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// getButton returns null when the dialog has no positive button, so nothing is tagged or
		// wired.
		if (btn == null) {
			return;
		}
		btn.setTag("activation-location-use");
		btn.setOnClickListener(new DialogActionListener(map, dialog, listDialog, consumer, record, programId, 0));
	}
}
