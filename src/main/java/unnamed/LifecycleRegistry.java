package unnamed;

import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The lifecycle of one owner (an activity): its current state, and the observers that are brought
 * to that state one event at a time. Going up, observers are moved in the order they were added;
 * going down, in the reverse order, so the last one added is the first one stopped.
 * Observers are PairCallback or LifecycleListener instances.
 */
public class LifecycleRegistry implements EventRecorder {
    /** Each observer with the state it has been brought to so far. */
    public final LinkedHashMap<Object, LifecycleState> observers = new LinkedHashMap<>();
    /** Weak, so a registry kept by some observer does not keep its activity alive. */
    public final WeakReference<EventOwner> owner;
    public final boolean enforceMainThread;
    public LifecycleState currentState = LifecycleState.INITIALIZED;
    public int addingObserverCounter;
    public boolean handlingEvent;
    public boolean newEventOccurred;

    public LifecycleRegistry(EventOwner owner) {
        this(owner, true);
    }

    public LifecycleRegistry(EventOwner owner, boolean enforceMainThread) {
        this.owner = new WeakReference<>(owner);
        this.enforceMainThread = enforceMainThread;
    }

    public void handleLifecycleEvent(LifecycleEvent event) {
        checkThread("handleLifecycleEvent");
        moveTo(event.targetState());
    }

    public void checkThread(String methodName) {
        if (enforceMainThread && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Method " + methodName + " must be called on the main thread");
        }
    }

    /** EventRecorder: a delivered event is checked against the thread it arrives on. */
    @Override
    public void log(String event) {
        checkThread(event);
    }

    @Override
    public void advance(LifecycleState state) {
        moveTo(state);
    }

    public void moveTo(LifecycleState next) {
        if (currentState == next) {
            return;
        }
        if (currentState == LifecycleState.INITIALIZED && next == LifecycleState.DESTROYED) {
            throw new IllegalStateException("no event down from " + currentState + " in component " + owner.get());
        }
        currentState = next;
        // A move asked for while observers are being added or notified is picked up by the
        // running sync, which starts over with the new state.
        if (handlingEvent || addingObserverCounter != 0) {
            newEventOccurred = true;
            return;
        }
        handlingEvent = true;
        sync();
        handlingEvent = false;
        if (currentState == LifecycleState.DESTROYED) {
            observers.clear();
        }
    }

    /**
     * Adds the observer and brings it up to the current state at once (a registry already STARTED
     * sends it ON_CREATE and ON_START). An observer added twice is kept once.
     */
    public void addObserver(Object observer) {
        checkThread("addObserver");
        if (observers.containsKey(observer)) {
            return;
        }
        LifecycleState initial = currentState == LifecycleState.DESTROYED
                ? LifecycleState.DESTROYED : LifecycleState.INITIALIZED;
        observers.put(observer, initial);
        EventOwner source = owner.get();
        if (source == null) {
            return;
        }
        boolean reentrant = addingObserverCounter != 0 || handlingEvent;
        addingObserverCounter++;
        LifecycleState state = initial;
        while (state.compareTo(currentState) < 0 && observers.containsKey(observer)) {
            LifecycleEvent event = upFrom(state);
            dispatch(observer, source, event);
            state = event.targetState();
            if (observers.containsKey(observer)) {
                observers.put(observer, state);
            }
        }
        if (!reentrant) {
            sync();
        }
        addingObserverCounter--;
    }

    public void removeObserver(Object observer) {
        checkThread("removeObserver");
        observers.remove(observer);
    }

    private boolean isSynced() {
        for (LifecycleState state : observers.values()) {
            if (state != currentState) {
                return false;
            }
        }
        return true;
    }

    private void sync() {
        EventOwner source = owner.get();
        if (source == null) {
            throw new IllegalStateException("LifecycleOwner of this LifecycleRegistry is already garbage collected. "
                    + "It is too late to change lifecycle state.");
        }
        while (!isSynced()) {
            newEventOccurred = false;
            backwardPass(source);
            if (!newEventOccurred) {
                forwardPass(source);
            }
        }
        newEventOccurred = false;
    }

    private void forwardPass(EventOwner source) {
        for (Object observer : new ArrayList<>(observers.keySet())) {
            LifecycleState state = observers.get(observer);
            while (state != null && state.compareTo(currentState) < 0 && !newEventOccurred) {
                LifecycleEvent event = upFrom(state);
                dispatch(observer, source, event);
                state = event.targetState();
                // An observer removed by its own callback is not put back.
                if (observers.containsKey(observer)) {
                    observers.put(observer, state);
                } else {
                    state = null;
                }
            }
            if (newEventOccurred) {
                return;
            }
        }
    }

    private void backwardPass(EventOwner source) {
        ArrayList<Object> reversed = new ArrayList<>(observers.keySet());
        for (int i = reversed.size() - 1; i >= 0; i--) {
            Object observer = reversed.get(i);
            LifecycleState state = observers.get(observer);
            while (state != null && state.compareTo(currentState) > 0 && !newEventOccurred) {
                LifecycleEvent event = downFrom(state);
                dispatch(observer, source, event);
                state = event.targetState();
                if (observers.containsKey(observer)) {
                    observers.put(observer, state);
                } else {
                    state = null;
                }
            }
            if (newEventOccurred) {
                return;
            }
        }
    }

    private static void dispatch(Object observer, EventOwner source, LifecycleEvent event) {
        if (observer instanceof PairCallback) {
            ((PairCallback) observer).onResult(source, event);
        } else {
            ((LifecycleListener) observer).onStateChanged(source, event);
        }
    }

    /** The event that moves an observer one step up from state. */
    public static LifecycleEvent upFrom(LifecycleState state) {
        switch (state) {
            case INITIALIZED:
            case DESTROYED:
                return LifecycleEvent.ON_CREATE;
            case CREATED:
                return LifecycleEvent.ON_START;
            case STARTED:
                return LifecycleEvent.ON_RESUME;
            default:
                throw new IllegalArgumentException("no event up from " + state);
        }
    }

    /** The event that moves an observer one step down from state. */
    public static LifecycleEvent downFrom(LifecycleState state) {
        switch (state) {
            case CREATED:
                return LifecycleEvent.ON_DESTROY;
            case STARTED:
                return LifecycleEvent.ON_STOP;
            case RESUMED:
                return LifecycleEvent.ON_PAUSE;
            default:
                throw new IllegalArgumentException("no event down from " + state);
        }
    }
}
