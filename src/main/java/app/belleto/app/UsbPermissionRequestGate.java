/*
 * Tracks at most one pending USB permission request, stored as a device key and a request time. A
 * new request is refused while an earlier one is still fresh. A request expires 120 seconds after
 * it was made, and the in-flight checks clear an expired or invalid entry as a side effect.
 * restore() reloads a saved request; complete() or detach() releases it only when the key matches.
 */
package app.belleto.app;

/** State gate for Android USB permission requests. */
final class UsbPermissionRequestGate {
    static final long STALE_AFTER_MILLIS = 120_000L;

    private String deviceKey;
    private long requestedAtMillis;

    synchronized boolean restore(String key, long requestedAtMillis, long nowMillis) {
        if (!valid(key, requestedAtMillis, nowMillis)) {
            clear();
            return false;
        }
        deviceKey = key;
        this.requestedAtMillis = requestedAtMillis;
        return true;
    }

    synchronized boolean tryAcquire(String key, long nowMillis) {
        // Any fresh request blocks a new one, even for a different device key.
        if (isInFlight(nowMillis)) return false;
        if (key == null || key.trim().isEmpty()) return false;
        deviceKey = key;
        requestedAtMillis = nowMillis;
        return true;
    }

    synchronized boolean isInFlightFor(String key, long nowMillis) {
        return isInFlight(nowMillis) && deviceKey.equals(key);
    }

    synchronized boolean complete(String key) {
        // A null or different key leaves the pending request in place.
        if (deviceKey == null || !deviceKey.equals(key)) return false;
        clear();
        return true;
    }

    synchronized boolean detach(String key) {
        return complete(key);
    }

    synchronized String deviceKey() { return deviceKey; }

    synchronized long requestedAtMillis() { return requestedAtMillis; }

    synchronized void clear() {
        deviceKey = null;
        requestedAtMillis = 0L;
    }

    private boolean isInFlight(long nowMillis) {
        if (!valid(deviceKey, requestedAtMillis, nowMillis)) {
            clear();
            return false;
        }
        return true;
    }

    private static boolean valid(String key, long requestedAt, long nowMillis) {
        // Valid only for a non-blank key, a positive timestamp and an age in [0, 120000) ms. A
        // request made at 1000 and checked at 121000 has age 120000, so it is stale. A request
        // time later than now is rejected too.
        long age = nowMillis - requestedAt;
        return key != null && !key.trim().isEmpty() && requestedAt > 0L
            && age >= 0L && age < STALE_AFTER_MILLIS;
    }
}
