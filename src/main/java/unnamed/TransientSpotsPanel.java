package unnamed;

import android.view.View;

/**
 * The spots list opened over the operating screen for a moment. openSpots is the list's view
 * while it is shown and null once it is closed; the activity saves whether it was open.
 */
public final class TransientSpotsPanel {
    public View openSpots;

    public boolean isOpen() {
        return this.openSpots != null;
    }
}
