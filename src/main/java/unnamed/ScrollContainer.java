package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * A vertical scroll view that is never taller than maxHeight pixels, so a dialog's body scrolls
 * inside the visible window instead of pushing the buttons off screen.
 */
public final class ScrollContainer extends ScrollView {
    public int maxHeight = Integer.MAX_VALUE;

    public ScrollContainer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cap = Math.max(1, maxHeight);
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int limited = mode == View.MeasureSpec.UNSPECIFIED ? cap : Math.min(size, cap);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limited, View.MeasureSpec.AT_MOST));
    }
}
