/*
 * Lays out two children side by side when the measured width reaches a breakpoint and stacks them
 * otherwise, rebuilding their layout params only when that choice flips.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class ResponsiveLinearLayout2 extends LinearLayout {
    public final int gapPx;
    public final int breakpointPx;
    public Boolean vertical; // null until the first measure pass lays out the children.

    public ResponsiveLinearLayout2(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        this.gapPx = Math.round(16 * density);
        // Both sizes are density-independent: at density 2.0 the gap is 32 px and the breakpoint
        // is 1240 px.
        this.breakpointPx = Math.round(620 * density);
    }

    @Override
    public final void onMeasure(int wSpec, int hSpec) {
        // An UNSPECIFIED width mode always counts as narrow, whatever size it carries.
        boolean isWide = MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(wSpec) >= breakpointPx;
        // The field holds true for the wide, horizontal layout; params are replaced only on the
        // first pass or when that value changes.
        if (vertical == null || vertical != isWide) {
            vertical = isWide;
            setOrientation(isWide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            for (int i = 0; i < getChildCount(); i++) {
                // Two equal panes side by side in the wide (horizontal) layout;
                // natural height stacked in the narrow (vertical) layout.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        isWide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        isWide ? 1f : 0f);
                // Only the first child gets the gap, after it in the wide layout and below it when
                // stacked.
                if (i == 0) {
                    if (isWide) p.setMarginEnd(gapPx);
                    else p.bottomMargin = gapPx;
                }
                getChildAt(i).setLayoutParams(p);
            }
        }
        super.onMeasure(wSpec, hSpec);
    }

    public ResponsiveLinearLayout2(Context context, View first, View second) {
        this(context);
        addView(first);
        addView(second);
    }
}
