package unnamed;

import android.content.Context;
import android.widget.Toast;

import app.belleto.app.R;

/**
 * Posts itself to the controller's thread (mode 0) or shows the station-updated toast.
 */
public final class StationUpdateTask2 implements Runnable {
    public final int mode;

    public final RadioDeviceController owner;
    public final QsoRecord2 station;

    public StationUpdateTask2(RadioDeviceController owner, QsoRecord2 station, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.station = station;
    }

    /**
     * Any mode other than 0 shows the toast with the station's callsign.
     */
    @Override public final void run() { int i = this.mode; QsoRecord2 station = this.station; RadioDeviceController owner = this.owner; switch (i) {
        default: {
            // The QSO mutation form keeps the committer in audioManager (as logError reads it).
            QsoCommitter committer = (QsoCommitter) owner.audioManager;
            Object[] args = {station.callsign};
            Context context = committer.host.activity;
            Toast.makeText(context, context.getString(R.string.station_updated, args), Toast.LENGTH_SHORT).show();
            break;
        }
        // mode 0 only reposts a copy with mode 1, so the toast is shown from the controller's
        // posted run.
        case 0:    ((QsoCommitter) owner.audioManager).host.postToUi(new StationUpdateTask2(owner, station, 1));
            break;
    }
 }
}
