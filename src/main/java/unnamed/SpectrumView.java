package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The operating screen's spectrum display (MainViewHolder.spectrum). showMarkers says whether its
 * TX offset markers are drawn; a settings restore sets it and redraws the view when it changes.
 */
public class SpectrumView extends View {
    public boolean showMarkers = true;

    public SpectrumView(Context context) {
        super(context);
    }
}
