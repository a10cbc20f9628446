package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * A panel laid over the main screen. Switching to another operating tab dismisses it, which
 * takes its view out of the container it was added to.
 */
public final class MainPanelHelper {
    public final ViewGroup container;
    public final View view;

    public MainPanelHelper(ViewGroup container, View view) {
        this.container = container;
        this.view = view;
    }

    public void dismiss() {
        // A panel that was already dismissed has no parent, and nothing is removed again.
        if (view.getParent() == container) {
            container.removeView(view);
        }
    }
}
