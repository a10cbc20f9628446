package unnamed;

import android.content.DialogInterface;

/**
 * The Tune dialog's buttons that start tuning. Kind 0 is "Move and tune" for manual Tune: the
 * frequency given is the target 5 kHz below the FT frequency the radio was on. Kind 1 is "Tune
 * here" for manual Tune and kind 2 "Tune here" for Auto Tune; both get the frequency the radio is
 * on.
 */
public final class NeutralClickListener implements DialogInterface.OnClickListener {
    public final TxMeterDialog controller;
    public final Band band;
    public final long frequency;
    public final int kind;

    public NeutralClickListener(TxMeterDialog controller, Band band, long frequency, int kind) {
        this.controller = controller;
        this.band = band;
        this.frequency = frequency;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                // The dialog offered the move from the FT frequency 5 kHz above the target, so
                // that is the frequency the start is checked against.
                String error = controller.tuneController.startTune(band, frequency, frequency + 5_000L, null);
                if (!error.isEmpty()) {
                    controller.showTuneUnavailable(error);
                }
                return;
            }
            case 1: {
                String error = controller.tuneController.startTune(band, frequency, frequency, null);
                if (!error.isEmpty()) {
                    controller.showTuneUnavailable(error);
                }
                return;
            }
            default:
                controller.showPreflightError(band, frequency, frequency);
        }
    }
}
