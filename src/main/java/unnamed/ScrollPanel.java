package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

/**
 * A vertical scroll view made by the support code to wrap a panel's content. maxHeight is the
 * room in dp kept for what goes around it (a dialog's title and buttons): the view is at most the
 * window's height less that room, and fills a height its parent sets exactly.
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
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int cap = Math.max(1, metrics.heightPixels - Math.round(maxHeight * metrics.density));
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int limited = mode == View.MeasureSpec.UNSPECIFIED ? cap : Math.min(size, cap);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(limited, View.MeasureSpec.AT_MOST));
    }
}
