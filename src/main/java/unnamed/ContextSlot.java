package unnamed;

import app.belleto.app.MainActivity;

/**
 * The activity while it is available: set when it is created, dropped on destroy (also on a
 * configuration change), so late work can see that the activity is gone.
 */
public final class ContextSlot {
    public volatile MainActivity activity;

    public MainActivity peek() {
        return activity;
    }
}
