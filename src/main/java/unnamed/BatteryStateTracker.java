package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

/**
 * A device-state constraint fed by system broadcasts: kind 0 is power connection and charging,
 * 1 battery low or okay, any other value device storage low or okay. publish records the new
 * state and tells the listeners when it changed.
 */
public final class BatteryStateTracker {
    public final int kind;
    private final LinkedHashSet<Consumer<Boolean>> listeners = new LinkedHashSet<>();
    private Boolean state;

    public BatteryStateTracker(int kind) {
        this.kind = kind;
    }

    public synchronized Boolean getState() {
        return state;
    }

    public synchronized void addListener(Consumer<Boolean> listener) {
        if (listeners.add(listener) && state != null) {
            listener.accept(state);
        }
    }

    public synchronized void removeListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    /** An unchanged state is not passed on again. */
    public void publish(Boolean newState) {
        ArrayList<Consumer<Boolean>> targets;
        synchronized (this) {
            if (newState == null || newState.equals(state)) {
                return;
            }
            state = newState;
            targets = new ArrayList<>(listeners);
        }
        for (Consumer<Boolean> listener : targets) {
            listener.accept(newState);
        }
    }
}
