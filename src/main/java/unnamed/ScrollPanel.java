package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

/**
 * A vertical scroll view capped at maxHeight pixels, made by the support code to wrap a
 * panel's content.
 */
public final class ScrollPanel extends ScrollView {
    public final AppSupport support;
    public final int maxHeight;

    public ScrollPanel(AppSupport support, Activity activity, int maxHeight) {
        super(activity);
        this.support = support;
        this.maxHeight = maxHeight;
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
