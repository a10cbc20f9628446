package unnamed;

/**
 * Compares a saved device key with a device's key. A missing or blank saved key matches no
 * device, so nothing is preselected before the user has chosen one.
 */
public final class DeviceMatcher {
    private DeviceMatcher() {
    }

    public static boolean matches(String savedKey, String deviceKey) {
        if (savedKey == null || savedKey.trim().isEmpty() || deviceKey == null) {
            return false;
        }
        return savedKey.trim().equals(deviceKey.trim());
    }
}
