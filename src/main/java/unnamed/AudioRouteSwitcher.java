package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Follows audio device changes so the app's audio can switch route when a device comes or goes:
 * it registers its device callback with the AudioManager while started. MainActivity keeps it as
 * routeSwitcher, and the teardown (MainActivityTask2 kind 1) stops it.
 */
public class AudioRouteSwitcher {
    public final AudioManager audioManager;
    public final AudioDeviceCallback callback;
    private boolean registered;

    public AudioRouteSwitcher(AudioManager audioManager, AudioDeviceCallback callback) {
        this.audioManager = audioManager;
        this.callback = callback;
    }

    /** Starts following device changes; the callback runs on handler's thread. */
    public synchronized void start(Handler handler) {
        if (!registered) {
            audioManager.registerAudioDeviceCallback(callback, handler);
            registered = true;
        }
    }

    /** Stops following device changes; stopping a switcher that is not started does nothing. */
    public synchronized void stop() {
        if (registered) {
            audioManager.unregisterAudioDeviceCallback(callback);
            registered = false;
        }
    }
}
