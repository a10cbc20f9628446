/*
 * Tracks USB and audio device events for an activity through two broadcast receivers and an audio
 * device callback. A flag per registration records what is registered. close sets the closing flag
 * and then unregisters only what those flags show. Failures in callbacks, unregistering and
 * logging are caught and logged as text rather than passed on.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.media.AudioManager;
import android.os.Handler;

public final class UsbAudioMonitor implements AutoCloseable {
    public final AudioManager audioManager;
    public final Activity activity;
    public final String permissionAction;
    public final Handler handler;
    public final String tag;
    public final ActivityBinding logger;
    /**
     * Both receivers point back at this monitor; the first number, 0 for USB events and 1 for
     * permission results, tells them apart.
     */
    public final SystemEventReceiver usbReceiver = new SystemEventReceiver(0, this), permissionReceiver = new SystemEventReceiver(1, this);
    public final AudioDeviceMonitor audioCallback = new AudioDeviceMonitor(this);
    public boolean receiverRegistered, permissionReceiverRegistered, audioCallbackRegistered;
    /**
     * Volatile because runSafely may read it on a thread other than the one that calls close.
     */
    public volatile boolean closing;

    public UsbAudioMonitor(Activity activity, AudioManager audioManager, Handler handler, String tag, ActivityBinding logger) {
        this.activity = activity;
        this.audioManager = audioManager;
        this.handler = handler;
        permissionAction = "app.belleto.app.USB_PERMISSION";
        this.tag = tag;
        this.logger = logger;
    }

    /**
     * A null or blank message gives just the simple class name; otherwise a message of "busy" on
     * an IllegalStateException gives "IllegalStateException: busy".
     */
    public static String describeError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return throwable.getClass().getSimpleName();
        }
        return CodeUtils.appendTwo(new StringBuilder(throwable.getClass().getSimpleName()), ": ", message);
    }

    @Override
    public void close() {
        // closing is set first, so work passed to runSafely is skipped from here on.
        closing = true;
        if (audioManager != null && audioCallbackRegistered) {
            try {
                audioManager.unregisterAudioDeviceCallback(audioCallback);
            } catch (RuntimeException | LinkageError e) {
                logSafely("Audio callback unregister failed safely: " + describeError(e));
            }
            // The flag is cleared even after a failed unregister, so close does not try again.
            audioCallbackRegistered = false;
        }
        if (receiverRegistered) {
            unregisterSafely(usbReceiver, "USB receiver shutdown");
            // Only the USB receiver logs its removal.
            logSafely("USB|event=RECEIVER_UNREGISTERED");
        }
        if (permissionReceiverRegistered) {
            unregisterSafely(permissionReceiver, "USB permission receiver shutdown");
        }
    }

    /**
     * Does nothing once closing is set. RuntimeException and LinkageError are logged with the tag;
     * other Throwables propagate.
     */
    public void runSafely(Runnable spot, String tag) {
        if (!closing) {
            try {
                spot.run();
            } catch (RuntimeException | LinkageError e) {
                logSafely(CodeUtils.buildTwo(tag, " failed safely: ").append(describeError(e)).toString());
            }
        }
    }

    /**
     * A failing logger is ignored, so logging never breaks a close or callback path.
     */
    public void logSafely(String message) {
        try {
            logger.log(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public void unregisterSafely(BroadcastReceiver receiver, String tag) {
        SystemEventReceiver usbReceiver = this.usbReceiver, permissionReceiver = this.permissionReceiver;
        try {
            activity.unregisterReceiver(receiver);
        } catch (RuntimeException | LinkageError e) {
            logSafely(tag + " failed safely: " + describeError(e));
        } finally {
            // The receiver is matched by identity to decide which flag to clear. This happens in
            // finally, so the flag drops even when unregistering throws.
            if (receiver == usbReceiver) {
                receiverRegistered = false;
            }
            if (receiver == permissionReceiver) {
                permissionReceiverRegistered = false;
            }
        }
    }

}
