package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Registers a shown dialog with its host. The last step also lays out the
 * dialog, refreshes the meters and schedules the next refresh in 250 ms.
 */
public final class DialogShowListener2 implements DialogInterface.OnShowListener {

    public final int step;
    public final TxMeterDialog host;
    public final AlertDialog dialog;

    public DialogShowListener2(TxMeterDialog host, AlertDialog dialog, int step) {
        this.host = host; this.dialog = dialog; this.step = step;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int step = this.step;
        AlertDialog dialog = this.dialog;
        TxMeterDialog host = this.host;
        // Steps 0, 1 and 2 only register the dialog. Any other value, negatives included, also
        // lays it out and starts the meter refresh.
        switch (step) {
            case 0: {
                host.trackDialog(dialog);
                break;
            }
            case 1: {
                host.trackDialog(dialog);
                break;
            }
            case 2: {
                host.trackDialog(dialog);
                break;
            }
            default: {
                host.trackDialog(dialog);
                host.updateLayout();
                host.refreshMeters();
                // Meters were just refreshed directly, so the posted task first runs 250 ms later.
                host.scheduler.postDelayed(host.refreshTask, 250L);
                break;
            }
        }

    }

}
