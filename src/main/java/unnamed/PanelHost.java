package unnamed;

import app.belleto.app.MainActivity;

/**
 * Links an operating panel back to the activity that owns it, so the panel reaches the shared
 * QSO session through the activity rather than holding its own copy.
 */
public final class PanelHost {
    public final MainActivity owner;

    public PanelHost(MainActivity owner) {
        this.owner = owner;
    }
}
