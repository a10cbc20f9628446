/*
 * Passes the interval, settings page and button unchanged into the TransmitTask it queues on the
 * activity state's task runner, with a NoOpRunnable as the second argument.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import app.belleto.app.MainActivity;

/**
 * Disables the transmit button and submits a TransmitTask on click.
 */
public final class TransmitButtonListener implements View.OnClickListener {
    public final Button transmitButton;

    public final SettingsPage settingsPage;

    public final long intervalMs;

    public TransmitButtonListener(long intervalMs, SettingsPage settingsPage, Button transmitButton) {
        this.settingsPage = settingsPage;
        this.transmitButton = transmitButton;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void onClick(View v) {
        SettingsPage settingsPage = this.settingsPage;
        Button transmitButton = this.transmitButton;
        // Disabled before the task is built or submitted, so further taps do nothing while it is
        // pending; this listener never re-enables it.
        transmitButton.setEnabled(false);
        AppSupport support = (AppSupport) settingsPage.support;
        TransmitTask task = new TransmitTask(intervalMs, settingsPage, transmitButton);
        ((MainActivity) support.activity).state.taskRunner.submit(task, new NoOpRunnable(1));
    }
}
