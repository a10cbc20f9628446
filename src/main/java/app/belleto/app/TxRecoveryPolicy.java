/*
 * Makes pure recovery decisions: whether to send RX on the port that owned the transmit, and
 * whether a device or audio event refers to the expected device.
 */
package app.belleto.app;

import java.util.Collection;

final class TxRecoveryPolicy {
    enum Action {SEND_RX_ON_OWNING_PORT, SKIP_DEVICE_DETACHED}

    private TxRecoveryPolicy() {}

    /** Sends RX only when the transmitting device is still connected. */
    static Action recoveryAction(String expectedDeviceKey,
                                 Collection<String> connectedDeviceKeys) {
        // A null key or null collection gives SKIP_DEVICE_DETACHED; membership follows the
        // collection's own contains.
        return expectedDeviceKey != null
                && connectedDeviceKeys != null
                && connectedDeviceKeys.contains(expectedDeviceKey)
                ? Action.SEND_RX_ON_OWNING_PORT
                : Action.SKIP_DEVICE_DETACHED;
    }

    static boolean eventMatchesExpectedDevice(String expectedDeviceKey,
                                              String eventDeviceKey) {
        // A null expected key never matches, even a null event key.
        return expectedDeviceKey != null && expectedDeviceKey.equals(eventDeviceKey);
    }

    static boolean audioEventMatchesExpectedDevice(int expectedDeviceId,
                                                   int eventDeviceId) {
        // Matches only on exact id equality.
        return expectedDeviceId == eventDeviceId;
    }
}
