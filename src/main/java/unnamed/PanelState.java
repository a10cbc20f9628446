package unnamed;

import android.view.View;

/**
 * Which operating panel is shown: its view (null until the screen is built), whether it is
 * expanded, and the page it shows.
 */
public final class PanelState {
    public View view;
    public boolean expanded;
    public int page;

    public PanelState(View view, boolean expanded, int page) {
        this.view = view;
        this.expanded = expanded;
        this.page = page;
    }
}
