package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import app.belleto.app.MainActivity;

/**
 * The activity's side of startup: the state handed to onCreate (passed through until a runtime
 * attaches), a plain message screen while no runtime is attached, and the resume and new-intent
 * steps once one is.
 */
public final class ActivityUiController {
    public final Activity activity;
    /** A copy of the state onCreate received; null on a fresh start. */
    public final Bundle savedState;
    private TextView startupMessage;

    public ActivityUiController(Activity activity, Bundle savedState) {
        this.activity = activity;
        this.savedState = savedState;
    }

    /** Shows text in place of the operating screen, which is not built before the runtime attaches. */
    public void showStartupMessage(String text) {
        if (startupMessage == null) {
            TextView view = new TextView(activity);
            view.setTag("startup-message");
            view.setGravity(Gravity.CENTER);
            int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            startupMessage = view;
            activity.setContentView(view);
        }
        startupMessage.setText(text);
    }

    /**
     * Pause marks the runtime inactive before its stop steps; resume makes it active again and
     * runs the foreground step through the start's coordinator (built as onCreate builds it, with
     * the activity and its state).
     */
    public void resume() {
        RuntimeLifecycle lifecycle = ((MainActivity) activity).runtimeLifecycle;
        if (lifecycle != null && !lifecycle.destroyed) {
            lifecycle.active = true;
            new AppSupport(activity, savedState).onForeground();
        }
    }

    /**
     * A new intent while the activity runs: a USB radio plugged in goes to the USB monitor, an
     * activation location opens its start form.
     */
    public void handleNewIntent() {
        Intent intent = activity.getIntent();
        UsbAudioMonitor usb = ((MainActivity) activity).usbAudio;
        if (intent != null && usb != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            usb.usbReceiver.onReceive(activity, intent);
        }
        // An "open selected activation location" intent opens its start form, as at the start.
        MainActivity host = (MainActivity) activity;
        ActivationUtils.handleOpenActivationIntent(intent, (ActivationDialogController) host.controllers.intentState,
                ((ActivityBinding) host.services.dispatcher).now());
        // An operation simulation request runs with the activity as the simulator's host.
        ((MainActivity) activity).operationSimulation.maybeRunIntent(intent);
    }
}
