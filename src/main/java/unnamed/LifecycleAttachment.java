/*
 * Registers a saved-state provider under a key once per lifecycle, and clears the attached flag
 * when that lifecycle is destroyed so a later attach can register again.
 */
package unnamed;

import java.util.Objects;

public final class LifecycleAttachment implements LifecycleListener, AutoCloseable {
    public final String key;
    /** The saved-state handle (RadioOperatingController's map layout). */
    public final RadioOperatingController holder;
    public boolean attached;

    public LifecycleAttachment(String key, RadioOperatingController holder) {
        this.key = key;
        this.holder = holder;
    }

    public final void attach(LifecycleRegistry lifecycle, RuntimeServiceHub services) {
        // Both arguments are checked before the attached test, so nulls throw even on a repeated
        // call.
        Objects.requireNonNull(services);
        Objects.requireNonNull(lifecycle);
        if (!attached) {
            attached = true;
            lifecycle.addObserver(this);
            // The handle's own provider, which writes its values into the saved Bundle.
            BundleProvider source = (BundleProvider) holder.fifth;
            services.registerSavedStateProvider(key, source);
            return;
        }
        // A repeat call while attached only logs a warning.
        Log3.logWarning("Already attached to lifecycleOwner");
    }

    @Override
    public final void onStateChanged(EventOwner owner, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_DESTROY) {
            attached = false;
            owner.getLifecycle().removeObserver(this);
        }
    }

    /**
     * Closing changes nothing; detaching happens only on ON_DESTROY.
     */
    @Override
    public final void close() {
    }
}
