/*
 * Resizes its MapView child to fit a given rectangle. With fitToScreen, the child takes the
 * rectangle's pixel height less this layout's vertical padding. Otherwise the height is worked out
 * in dp and converted to pixels.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class HeightFittingLayout extends LinearLayout {
    public final SpotsController host;
    public final boolean fitToScreen;
    public MapView child;

    public HeightFittingLayout(SpotsController host, Activity activity, boolean fitToScreen) {
        super(activity);
        this.host = host;
        this.fitToScreen = fitToScreen;
    }

    public final void fitHeight(Rect rect) {
        Context context = host.activity;
        // Does nothing until a child has been attached.
        if (child == null) return;
        Rect measuredRect = new Rect(rect);
        float density = context.getResources().getDisplayMetrics().density;
        // Example: a 900 px rectangle at density 2.0 is 450 dp, giving 310 dp without fitToScreen.
        // A 250 dp area gives min(max(160, 110), 250) = 160 dp.
        int heightDp = Math.max(1, Math.round(measuredRect.height() / density));
        int widthDp = Math.max(1, Math.round(measuredRect.width() / density));
        int minPanelDp = 160;
        int reexposedDp = 140;
        // Without fitToScreen: leave 140 dp of the area free, but keep at least 160 dp.
        int heightDp2 = fitToScreen
                ? Math.max(1, measuredRect.height() - getPaddingTop() - getPaddingBottom())
                : Math.min(Math.max(minPanelDp, heightDp - reexposedDp),
                        Math.max(minPanelDp, heightDp));
        int heightPx = fitToScreen ? heightDp2 : DensityUtil.dpToPx(context, heightDp2);

        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Skips children without layout params, and skips heights already applied, so an unchanged
        // height causes no extra layout request.
        if (lp == null || lp.height == heightPx) return;
        lp.height = heightPx;
        child.setLayoutParams(lp);
        child.requestLayout();
    }
}
