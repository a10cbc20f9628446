package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contacts waiting to be uploaded. Callers lock on this object while they change items and then
 * call notifyChanged, so views showing the pending count can refresh.
 */
public final class PendingUploads {
    public final ArrayList items = new ArrayList();
    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Runnable listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void notifyChanged() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
