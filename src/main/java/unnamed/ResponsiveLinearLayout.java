package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The spots header's root: the title row on top, below it the count row and below that the space
 * weather label and the options button, so the counts keep their width on a narrow screen. With at
 * least 600 dp of width (the width under which the header is drawn compact) all share one line, the
 * title row taking the free space.
 */
public final class ResponsiveLinearLayout extends LinearLayout {
    public final int breakpointPx;
    public final View header;
    public final LinearLayout tail;
    public final View controls;
    public Boolean wide; // null until the first measure pass arranges the two parts.

    public ResponsiveLinearLayout(Context context, View header, View controls, View spaceWeather, View options) {
        super(context);
        this.breakpointPx = Math.round(600 * context.getResources().getDisplayMetrics().density);
        this.header = header;
        this.tail = new LinearLayout(context);
        this.controls = controls;
        tail.setOrientation(LinearLayout.HORIZONTAL);
        tail.setGravity(Gravity.CENTER_VERTICAL);
        tail.addView(controls);
        tail.addView(spaceWeather, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tail.addView(options, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        addView(header);
        addView(tail);
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // An UNSPECIFIED width carries no real size, so it always gets the stacked layout.
        boolean isWide = MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(wSpec) >= breakpointPx;
        // Params are rebuilt only when the arrangement flips.
        if (wide == null || wide != isWide) {
            wide = isWide;
            setOrientation(isWide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            setGravity(isWide ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY);
            header.setLayoutParams(new LinearLayout.LayoutParams(
                    isWide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    isWide ? 1f : 0f));
            tail.setLayoutParams(new LinearLayout.LayoutParams(
                    isWide ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewGroup) controls.getParent()).removeView(controls);
            if (isWide) {
                tail.addView(controls, 0, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                addView(controls, 1, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        super.onMeasure(wSpec, hSpec);
    }
}
