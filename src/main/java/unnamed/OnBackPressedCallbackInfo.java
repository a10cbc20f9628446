/*
 * Wraps one ServiceStatus, with equality based on the identity of that object.
 */
package unnamed;

public final class OnBackPressedCallbackInfo {
    public final ServiceStatus callback;

    public OnBackPressedCallbackInfo(ServiceStatus callback) {
        this.callback = callback;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof OnBackPressedCallbackInfo)) {
                return false;
            }
            OnBackPressedCallbackInfo that = (OnBackPressedCallbackInfo) other;
            // Compares references, so wrappers around two distinct but equal ServiceStatus objects
            // are unequal.
            if (this.callback != that.callback) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, since the same reference gives the same hash; a null callback
        // throws NullPointerException here.
        return this.callback.hashCode() * 31;
    }

    @Override
    public final String toString() {
        ServiceStatus serviceStatus = this.callback;
        // The owner is always printed as null.
        return "OnBackPressedCallbackInfo(callback=" + serviceStatus + ", owner=null)";
    }
}
