package unnamed;

import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running calling session of the operating screen: whether it is active, the station it last
 * answered, and when its slot timer was last restarted. Listeners are told of every change so
 * the panels can redraw; changed stays set until a listener has taken the change.
 */
public final class SpotSession {
    public volatile boolean active;
    public String lastCall = "";
    public boolean changed;
    public long timerStartedAt;
    public final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
        timerStartedAt = SystemClock.elapsedRealtime();
        changed = true;
        notifyChanged();
    }

    /** Restarts the slot timer, as after the audio slots were reset by a context change. */
    public void resetTimer() {
        timerStartedAt = SystemClock.elapsedRealtime();
        changed = true;
        notifyChanged();
    }

    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        lastCall = "";
        changed = true;
        notifyChanged();
    }

    public void notifyChanged() {
        for (Runnable listener : listeners) {
            // One failing panel does not keep the change from the others.
            try {
                listener.run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
