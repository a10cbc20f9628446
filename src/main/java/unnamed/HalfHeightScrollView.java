package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * A {@link ScrollView} whose height is capped at half of the available height, unless
 * {@code fullHeight} is set or the available height is unspecified.
 */
public final class HalfHeightScrollView extends ScrollView {

  public final boolean fullHeight;

  public HalfHeightScrollView(Context context, boolean fullHeight) {
    super(context);
    this.fullHeight = fullHeight;
    setFillViewport(false);
  }

  @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An unspecified spec carries no size, so it passes through unchanged. An exact or at-most
    // 1000 px becomes at-most 500 px, letting shorter content measure smaller.
    if (!fullHeight && View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
              int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) / 2;
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
