package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Named app events ("qso-logged", ...) handed to the listeners. A sticky event is also kept as
 * lastSticky, so a listener added later can still read it.
 */
public final class AppEvents {
    private final CopyOnWriteArrayList<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    public volatile String lastSticky;

    public void addListener(Consumer<String> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<String> listener) {
        listeners.remove(listener);
    }

    public void emit(String event, boolean sticky) {
        if (sticky) {
            lastSticky = event;
        }
        for (Consumer<String> listener : listeners) {
            listener.accept(event);
        }
    }
}
