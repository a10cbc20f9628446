package unnamed;

import android.app.Activity;

/**
 * The spot panel of the spot-store form of RadioOperatingController (its second slot): the
 * activity and palette it draws with, the spot store it lists, the runtime services, and the two
 * binder callbacks its rows report to (kinds 0 and 1 of the same SpotBinder).
 */
public final class SpotPanel {
    public final Activity activity;
    public final ThemeColors palette;
    public final SpotStore store;
    public final RuntimeServiceHub services;
    public final BinderCallback onFirst;
    public final BinderCallback onSecond;

    public SpotPanel(Activity activity, ThemeColors palette, SpotStore store, RuntimeServiceHub services,
            BinderCallback onFirst, BinderCallback onSecond) {
        this.activity = activity;
        this.palette = palette;
        this.store = store;
        this.services = services;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
    }
}
