/*
 * Rearranges a spots title between a wide single row and a narrow two-row stack as its measured
 * width crosses 600dp. The constructor wraps the header, moves every child of sourceLayout into
 * contentContainer and builds two layout-param sets for each moved child. onMeasure rebuilds the
 * view tree only when the mode changes, then measures normally.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class SpotsTitleLayout extends LinearLayout {
    public final LinearLayout headerContainer;
    public final LinearLayout contentContainer;
    public final LinearLayout controlContainer;
    /**
     * This is 600dp in pixels; at density 2.0 it is 1200 px.
     */
    public final int narrowWidthPx;
    public final LinearLayout stackContainer;
    public final LinearLayout.LayoutParams weightParams =
            new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    public final LinearLayout.LayoutParams wrapParams =
            new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    public final LinearLayout.LayoutParams fullWidthTopParams =
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    public final LinearLayout.LayoutParams fullWidthBottomParams =
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    public final LinearLayout.LayoutParams wrapBottomParams =
            new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    /**
     * Index i belongs to content child i, so contentContainer must keep exactly the children moved
     * in by the constructor.
     */
    public final ArrayList<LinearLayout.LayoutParams> childWeightParams = new ArrayList<>();
    public final ArrayList<LinearLayout.LayoutParams> childWrapParams = new ArrayList<>();
    /**
     * Null until the first measure, which forces the first build.
     */
    public Boolean narrowMode;

    public SpotsTitleLayout(
            Context context,
            LinearLayout header,
            LinearLayout sourceLayout,
            TextView startButton,
            Button fieldDayButton) {
        super(context);
        headerContainer = new LinearLayout(context);
        contentContainer = new LinearLayout(context);
        controlContainer = new LinearLayout(context);
        controlContainer.setBaselineAligned(false);
        controlContainer.setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        narrowWidthPx = Math.round(600f * density);
        stackContainer = new LinearLayout(context);
        stackContainer.setGravity(Gravity.CENTER_VERTICAL);

        setGravity(Gravity.CENTER_VERTICAL);
        headerContainer.addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        controlContainer.addView(startButton);
        controlContainer.addView(fieldDayButton);

        // Always taking index 0 empties sourceLayout while keeping child order.
        while (sourceLayout.getChildCount() > 0) {
            View child = sourceLayout.getChildAt(0);
            sourceLayout.removeView(child);
            contentContainer.addView(child);
            childWeightParams.add(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            childWrapParams.add(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width is treated as wide, whatever its size.
        boolean narrow = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && availableWidth < narrowWidthPx;
        if (narrowMode == null || narrowMode != narrow) {
            narrowMode = narrow;
            DisplayUtils.detach(headerContainer);
            DisplayUtils.detach(contentContainer);
            DisplayUtils.detach(controlContainer);
            removeAllViews();
            // In narrow mode the header and controls sit in stackContainer, so it must be emptied
            // too; adding a view that still has a parent throws.
            stackContainer.removeAllViews();
            setOrientation(narrow ? VERTICAL : HORIZONTAL);

            // Narrow puts header and controls in a shared top row, with content spanning the full
            // width below. Wide gives the header the spare width, then content and controls wrap.
            if (narrow) {
                stackContainer.addView(headerContainer, weightParams);
                stackContainer.addView(controlContainer, wrapParams);
                addView(stackContainer, fullWidthTopParams);
                addView(contentContainer, fullWidthBottomParams);
            } else {
                addView(headerContainer, weightParams);
                addView(contentContainer, wrapBottomParams);
                addView(controlContainer, wrapParams);
            }

            // Narrow gives each content child an equal weighted share, while wide lets each one
            // wrap its content.
            ArrayList<LinearLayout.LayoutParams> childParams = narrow
                    ? childWeightParams : childWrapParams;
            for (int i = 0; i < contentContainer.getChildCount(); i++) {
                contentContainer.getChildAt(i).setLayoutParams(childParams.get(i));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
