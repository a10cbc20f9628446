package unnamed;

import android.content.DialogInterface;

/**
 * "Move and tune": starts Auto Tune at the target frequency 5 kHz below the FT frequency the radio
 * is on, checked against the band and frequency version seen when the dialog opened.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final TxMeterDialog controller;
    public final Band band;
    public final long version;
    public final long targetFrequency;

    public PositiveClickListener(TxMeterDialog controller, Band band, long version, long targetFrequency) {
        this.controller = controller;
        this.band = band;
        this.version = version;
        this.targetFrequency = targetFrequency;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.showPreflightError(band, targetFrequency, version);
    }
}
