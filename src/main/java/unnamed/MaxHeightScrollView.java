/*
 * Caps a ScrollView's height at the visible window height minus maxHeightDp, never below 120 dp,
 * by rewriting the height spec to AT_MOST before the normal measurement.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public final AppSupport support;
    public final int maxHeightDp;

    public MaxHeightScrollView(AppSupport support, Context context, int maxHeightDp) {
        super(context);
        this.support = support;
        this.maxHeightDp = maxHeightDp;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DensityConverter density = (DensityConverter) support.secondary;
        int minimum = density.dpToPx(120);
        int available = SchedulerSupport.visibleWindowBounds((Activity) support.primary).height();
        // Example: if dpToPx doubles values, a 2000 px window with maxHeightDp 100 gives max(240,
        // 2000 - 200) = 1800 px.
        int maximum = Math.max(minimum, available - density.dpToPx(maxHeightDp));
        // An UNSPECIFIED spec carries no usable size, so the cap itself is used.
        int requested = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maximum : MeasureSpec.getSize(heightMeasureSpec);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(maximum, requested),
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
