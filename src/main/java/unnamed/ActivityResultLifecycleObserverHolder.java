package unnamed;

import java.util.ArrayList;

/**
 * The lifecycle a result key was registered against, with the observers the key added to it, so
 * that unregistering the key can detach all of them.
 */
public final class ActivityResultLifecycleObserverHolder {
    public final LifecycleRegistry lifecycle;
    public final ArrayList observers = new ArrayList();

    public ActivityResultLifecycleObserverHolder(LifecycleRegistry lifecycle) {
        this.lifecycle = lifecycle;
    }

    public final void addObserver(LifecycleListener observer) {
        lifecycle.addObserver(observer);
        observers.add(observer);
    }

    public final void clearObservers() {
        for (Object observer : observers) {
            lifecycle.removeObserver((LifecycleListener) observer);
        }
        observers.clear();
    }
}
