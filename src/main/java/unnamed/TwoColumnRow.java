package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Two form fields side by side in equal columns. When the row is too narrow for both columns to
 * keep a usable width (160dp each), the fields are stacked instead, so labels are never squeezed.
 */
public final class TwoColumnRow extends LinearLayout {
    private static final int MIN_COLUMN_DP = 160;
    private static final int GAP_DP = 8;

    public final View left;
    public final View right;
    private final int minColumnPx;
    private final int gapPx;

    public TwoColumnRow(Activity activity, View left, View right) {
        super(activity);
        this.left = left;
        this.right = right;
        float density = activity.getResources().getDisplayMetrics().density;
        this.minColumnPx = Math.round(MIN_COLUMN_DP * density);
        this.gapPx = Math.round(GAP_DP * density);
        setOrientation(HORIZONTAL);
        addView(left);
        addView(right);
        arrange(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width gives no reason to stack.
        boolean sideBySide = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || width - gapPx >= 2 * minColumnPx;
        if (sideBySide != (getOrientation() == HORIZONTAL)) {
            arrange(sideBySide);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void arrange(boolean sideBySide) {
        setOrientation(sideBySide ? HORIZONTAL : VERTICAL);
        LayoutParams leftParams;
        LayoutParams rightParams;
        if (sideBySide) {
            leftParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            rightParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            leftParams.setMarginEnd(gapPx / 2);
            rightParams.setMarginStart(gapPx - gapPx / 2);
        } else {
            leftParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rightParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        left.setLayoutParams(leftParams);
        right.setLayoutParams(rightParams);
    }
}
