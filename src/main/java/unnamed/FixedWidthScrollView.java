/*
 * ScrollView whose height is bounded by the first entry of a caller-held array. That entry is read
 * on every measure pass, so changing it before the next layout changes the limit.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class FixedWidthScrollView extends ScrollView {
    public final int[] widthSpecs;

    public FixedWidthScrollView(Context context, int[] widthSpecs)
    {
        super(context);

        this.widthSpecs = widthSpecs;
    }

    // Caps the measured height at the first array entry
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 0x80000000 is MeasureSpec.AT_MOST, so the view may be shorter than the entry but never
        // taller; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.widthSpecs[0], 0x80000000));

    }

}
