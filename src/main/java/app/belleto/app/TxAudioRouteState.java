package app.belleto.app;

/**
 * Tracks the AudioTrack output route against the preferred device. Once the
 * route leaves the preferred device during playback, the loss is sticky and
 * later observations on the preferred device do not clear it.
 */
final class TxAudioRouteState {

    /**
     * A null preferred device means any route counts as preferred, and a loss is never recorded.
     */
    private final Integer preferredDeviceId;
    private Integer currentDeviceId;
    private String currentLabel = "(unknown)";
    private boolean routeEverLost;
    private boolean playbackStarted;

    TxAudioRouteState(Integer preferredDeviceId) {
        this.preferredDeviceId = preferredDeviceId;
    }

    synchronized void playbackStarted() {
        playbackStarted = true;
    }

    synchronized void playbackStopped() {
        playbackStarted = false;
    }

    synchronized boolean isPlaybackStarted() {
        return playbackStarted;
    }

    synchronized boolean observe(Integer deviceId, String label) {
        currentDeviceId = deviceId;
        currentLabel = label != null && !label.isEmpty() ? label
                : deviceId == null ? "(unrouted)" : "device " + deviceId;
        // Route changes before playback starts are not counted as a loss.
        if (playbackStarted && preferredDeviceId != null
                && (deviceId == null || !preferredDeviceId.equals(deviceId))) {
            routeEverLost = true;
        }
        return routedToPreferred();
    }

    synchronized boolean routedToPreferred() {
        // Once a loss is recorded, nothing here clears it, not even playbackStopped.
        return !routeEverLost && (preferredDeviceId == null
                || (currentDeviceId != null && preferredDeviceId.equals(currentDeviceId)));
    }

    synchronized boolean routeEverLost() {
        return routeEverLost;
    }

    synchronized String currentLabel() {
        return currentLabel;
    }
}
