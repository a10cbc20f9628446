/*
 * Handles the row chosen in a station-ignore dialog for one callsign. Row 0 ignores the station
 * with the station_ignore_action_15_minutes label, and row 1 ignores it for the activation when
 * that is allowed; both go through AppLogger.ignoreStation with an IgnoreStationTask of kind 0 or
 * 1. Any other row opens a confirmation dialog whose positive button runs a
 * PermanentIgnoreListener; that dialog is shown and then registered with the bridge as its active
 * dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.belleto.app.R;

public final class StationIgnoreDialogListener implements DialogInterface.OnClickListener {
    public final AppLogger host;
    public final String callsign;
    public final boolean allowActivation;

    public StationIgnoreDialogListener(AppLogger host, String callsign, boolean allowActivation) {
        this.host = host;
        this.callsign = callsign;
        this.allowActivation = allowActivation;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppLogger manager = this.host;
        String station = this.callsign;
        if (which == 0) {
            manager.ignoreStation(station, R.string.station_ignore_action_15_minutes, new IgnoreStationTask(manager, station, 0));
            return;
        }
        // When allowActivation is false, row 1 falls through to the permanent-ignore confirmation
        // below.
        if (this.allowActivation && which == 1) {
            manager.ignoreStation(station, R.string.station_ignore_action_activation, new IgnoreStationTask(manager, station, 1));
            return;
        }
        Activity activity = manager.bridge.activity;
        // A different warning is shown when the station matches the station callsign in use.
        int messageId = BelletoUtils.callsignsMatch(station, manager.bridge.stationCallsign())
                ? R.string.station_ignore_permanent_active_message
                : R.string.station_ignore_permanent_message;
        // Both the title and the message use the callsign as their format argument; cancelling
        // closes the dialog without further action.
        AlertDialog dialog2 = new AlertDialog.Builder((Context)activity)
                .setTitle((CharSequence)activity.getString(R.string.station_ignore_permanent_title, new Object[]{station}))
                .setMessage((CharSequence)activity.getString(messageId, new Object[]{station}))
                .setPositiveButton(R.string.station_ignore_permanent, (DialogInterface.OnClickListener)new PermanentIgnoreListener(manager, station, 1))
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialog2.show();
        manager.bridge.setActiveDialog(dialog2);
    }
}
