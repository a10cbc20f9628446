package unnamed;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

/**
 * The GPS satellite line of the clock and grid panel: the satellites used in the fix out of
 * those in view, or that there is no fix.
 */
public final class SatelliteView extends TextView {
    public int used;
    public int inView;

    public SatelliteView(Context context) {
        super(context);
        show(0, 0);
    }

    public void show(int used, int inView) {
        this.used = used;
        this.inView = inView;
        setText(inView <= 0
                ? "GPS: no satellites"
                : String.format(Locale.US, "GPS: %d/%d satellites", used, inView));
    }
}
