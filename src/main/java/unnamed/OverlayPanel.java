package unnamed;

import android.view.View;

/**
 * A panel shown over the operating screen (the activePanel slot of the activity's overlays). The
 * cleanup that runs when the screen goes hides it; showing it again is its owner's job.
 */
public final class OverlayPanel {
    public final View view;

    public OverlayPanel(View view) {
        this.view = view;
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
