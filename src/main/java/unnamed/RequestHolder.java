/*
 * Pairs a ServiceStatus with its callback info; enabled starts as the request's flag but is
 * mutable and can later differ from it.
 */
package unnamed;

public final class RequestHolder {
    public boolean enabled;
    public final ServiceStatus request;
    public final OnBackPressedCallbackInfo config;
    public AppLogger callback;

    public RequestHolder(ServiceStatus request, OnBackPressedCallbackInfo config) {
        boolean z = false;
        if (request.enabled) {
            z = true;
        }
        this.config = config;
        this.enabled = z;
        this.request = request;
    }
}
