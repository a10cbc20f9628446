/*
 * Listens to one of two audio sliders: mode 0 is the RX level, any other mode the TX drive. While
 * the user drags, the panel's readout follows the slider. When the touch ends, the final position
 * is sent to the controller.
 */
package unnamed;

import android.widget.SeekBar;

import app.belleto.app.R;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final RadioSetupPanel owner;
    public final RadioPanelController controller;

    /**
     * Argument order differs from field order: mode comes last.
     */
    public SeekBarListener(RadioSetupPanel owner, RadioPanelController controller, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.controller = controller;
    }

    private final void ignoreSeekStart(SeekBar seekBar) {
    }

    private final void ignoreSeekStop(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0: {
                // Only user drags update the readout, so setting the progress from code leaves the
                // label alone.
                if (fromUser) {
                    owner.updateRxReadout(progress, seekBar.getMax(), false);
                }
                break;
            }
            default: {
                if (fromUser) {
                    if (owner.txModulated) {
                        owner.updateTxReadout(progress, seekBar.getMax(), false);
                    } else {
                        // The drive label lives on the panel reached through the controller
                        RadioSetupPanel panel = controller.host.host.activity.views.notifier;
                        // The shown drive is progress plus 10, so progress 0 reads as
                        // formatDrivePercent(10); the empty string is passed as the second format
                        // argument.
                        panel.txDriveLabel.setText(panel.activity.getString(R.string.radio_app_tx_drive, AudioLevelSettings.formatDrivePercent(progress + 10), ""));
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // The start of a touch does nothing in either mode.
        switch (mode) {
            case 0: {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0: {
                // The level is committed once, on release, with the slider's final progress rather
                // than each step of the drag.
                controller.setRxAudioLevel(seekBar.getProgress());
                break;
            }
            default: {
                // txModulated goes with the TX level so the controller gets the same mode flag the
                // readout used.
                controller.setTxAudioLevel(seekBar.getProgress(), owner.txModulated);
                break;
            }
        }
    }
}
