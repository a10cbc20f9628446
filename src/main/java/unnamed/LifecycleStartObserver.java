package unnamed;

public final class LifecycleStartObserver implements PairCallback {
    public final LifecycleRegistry lifecycle;
    public final RuntimeServiceHub host;

    public LifecycleStartObserver(LifecycleRegistry lifecycle, RuntimeServiceHub host) {
        this.lifecycle = lifecycle;
        this.host = host;
    }

    @Override
    public final void onResult(EventOwner owner, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            // Acts only on ON_START; every other event is ignored. It acts once: the observer
            // leaves the lifecycle before the work runs.
            lifecycle.removeObserver(this);
            host.registerForRecreation();
        }
    }
}
