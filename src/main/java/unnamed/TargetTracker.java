package unnamed;

import java.util.function.Consumer;

/**
 * The station the operating view keeps in focus: its call ("" for none) and whether the view that
 * shows it must be redrawn. Callers change targetCall, set needsRefresh and call update(), which
 * hands the call to the view once per change. Tracking is on only while active. Guarded by the
 * caller's thread (the UI thread).
 */
public final class TargetTracker {
    public final Consumer<String> view;
    public String targetCall = "";
    public boolean needsRefresh;
    private boolean active;

    public TargetTracker(Consumer<String> view) {
        this.view = view;
    }

    public boolean isActive() {
        return active;
    }

    /** Turns tracking on or off; turning it on redraws the view with the current call. */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            needsRefresh = true;
            update();
        }
    }

    /** Hands the tracked call to the view when a redraw is due, then clears the flag. */
    public void update() {
        if (!active || !needsRefresh) {
            return;
        }
        needsRefresh = false;
        view.accept(targetCall);
    }
}
