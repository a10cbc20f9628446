/*
 * Reacts to routing changes on one AudioTrack for an ActivationController by reporting the newly
 * routed device, and reapplies the track's routing when onDeviceChanged returns false.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.AudioTrack;

public final class RoutingChangeListener implements AudioRouting.OnRoutingChangedListener {
    public final AudioDeviceInfo requested;
    public final AudioTrack track;
    public final ActivationController controller;

    public RoutingChangeListener(ActivationController controller, AudioDeviceInfo requested, AudioTrack track) {
        this.controller = controller;
        this.requested = requested;
        this.track = track;
    }

    @Override
    public final void onRoutingChanged(AudioRouting audioRouting) {
        ActivationController activationController = this.controller;
        AudioDeviceInfo audioDeviceInfo = this.requested;
        AudioTrack audioTrack = this.track;
        boolean active;
        // The active flag is read under the controller's lock, but the calls below run after the
        // lock is released.
        synchronized (activationController) {
            active = activationController.active;
        }
        if (active && audioDeviceInfo != null) {
            AudioDeviceInfo routedDevice = audioTrack.getRoutedDevice();
            // A track with no routed device reports a null id and the label "(unrouted)"; a true
            // result ends handling without touching the routing.
            if (activationController.onDeviceChanged(routedDevice != null ? Integer.valueOf(routedDevice.getId()) : null, routedDevice != null ? AlignmentWindow.describeDevice(routedDevice) : "(unrouted)")) {
                return;
            }
            AlignmentWindow.reapplyRouting(audioTrack);
        }
    }
}
