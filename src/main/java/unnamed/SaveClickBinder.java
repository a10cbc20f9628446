package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.belleto.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds the save button of the callsign dialog (kind 3) once the dialog shows, so a click does
 * not close it by itself: the typed callsign, upper-cased, must have a callsign's shape; an
 * invalid one leaves the dialog open with an inline error and focus on the field, a valid one is
 * stored as the station callsign, marks the dialog saved and closes it.
 */
public final class SaveClickBinder implements DialogInterface.OnShowListener, View.OnClickListener {
    public final RadioOperatingController owner;
    public final AlertDialog dialog;
    public final EditText input;
    public final AtomicBoolean saved;
    public final int kind;

    public SaveClickBinder(RadioOperatingController owner, AlertDialog dialog, EditText input, AtomicBoolean saved,
            int kind) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.saved = saved;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String callsign = BelletoUtils.normalizeUpper(input.getText().toString());
        if (!BelletoUtils.hasCallsignShape(callsign)) {
            input.setError(((Activity) owner.first).getString(R.string.callsign_invalid));
            input.requestFocus();
            return;
        }
        SettingsStore settings = (SettingsStore) owner.second;
        settings.preferences.edit().putString("callsign", callsign).apply();
        saved.set(true);
        dialog.dismiss();
    }
}
