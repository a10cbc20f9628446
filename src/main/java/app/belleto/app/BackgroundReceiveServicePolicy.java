package app.belleto.app;

/** Chooses the least-privileged background service mode for a continuous listening session. */
final class BackgroundReceiveServicePolicy {
    enum Mode {
        MICROPHONE_ONLY,
        MICROPHONE_AND_CONNECTED_DEVICE
    }

    private BackgroundReceiveServicePolicy() {
    }

    static Mode mode(boolean radioDeviceAuthorized) {
        // Connected-device access is used only when the radio device is authorized; otherwise the
        // service stays microphone only.
        return radioDeviceAuthorized
                ? Mode.MICROPHONE_AND_CONNECTED_DEVICE
                : Mode.MICROPHONE_ONLY;
    }

}
