/*
 * Measures a vertical layout while working out how much height is left below an anchor layout, and
 * stores that figure in a shared one-element array. The anchor is measured first with no height
 * limit. Its height is taken from the height this view is offered, and the remaining space minus
 * padding goes into sizeOut[0]. After that, normal LinearLayout measuring runs.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdjustingLinearLayout extends LinearLayout
{
	public final LinearLayout anchorLayout;
	public final int[] sizeOut;
	public final int padding;

	public AdjustingLinearLayout(final Context context, final  LinearLayout anchorLayout, final int[] sizeOut, final int padding) {
		super(context);
		this.anchorLayout = anchorLayout;
		this.sizeOut = sizeOut;
		this.padding = padding;
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// With an UNSPECIFIED height the spec size carries no limit, so sizeOut keeps its last
		// value.
		if (heightMode != MeasureSpec.UNSPECIFIED) {
			final int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			this.anchorLayout.measure(widthMeasureSpec, childSpec);
			final int usedHeight = this.anchorLayout.getMeasuredHeight();
			final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
			final int maxHeight = totalHeight - usedHeight;
			// For example, total 1000, anchor 300 and padding 16 give 684. If the anchor is taller
			// than the total, the result falls back to padding.
			this.sizeOut[0] = Math.max(this.padding, maxHeight - this.padding);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
