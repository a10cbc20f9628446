/*
 * Draws a horizontal bar gauge. The track is split into tinted bands at lowMark, highMark and
 * limitMark, a fill runs up to value and is coloured by the band it has passed, a vertical line
 * marks marker, and a border goes on top. Every position is a fraction of the width, read from
 * public fields only in onDraw; nothing here calls invalidate after they change. One Paint and one
 * RectF are reused for every step, so each step resets the colour, alpha and style it relies on.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class BatteryGaugeView extends View {
    public final ThemeColors colors;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    /**
     * Fill level as a fraction of the width. onDraw uses it without clamping, and a value of 0 or
     * less draws no fill.
     */
    public double value;
    public double marker;
    /**
     * Band edges as fractions of the width. With the defaults, the fill turns orange above 0.90
     * and danger above 0.98. lowMark starts at 0, so the first band stays empty until it is set.
     */
    public double highMark = 0.90d;
    public double limitMark = 0.98d;
    public double lowMark;

    public BatteryGaugeView(Context context, ThemeColors colors) {
        super(context);
        this.colors = colors;
        // Minimum height of 28dp converted to pixels, for example 84 px at density 3.
        setMinimumHeight(Math.round(dp(28f)));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * NaN and the infinities map to 0, not to a bound. For example, +Infinity gives 0, 1.7 gives 1
     * and -0.2 gives 0.
     */
    public static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, value));
    }

    /**
     * The gauge position, as a fraction of its width, of a level given as a fraction of full
     * scale: the gauge is linear, so this is the fraction clamped to 0..1.
     */
    public static double fractionToLevel(double fraction) {
        return clamp01(fraction);
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public final void drawSegment(
          Canvas canvas,
          double start,
          double end,
          int color,
          float radius
    ) {

        // An empty or reversed range draws nothing. For example, lowMark 0 skips the first band.
        if (end <= start) {
            return;
        }
        float left = (float) (start * getWidth());
        float right = (float) (end * getWidth());
        rect.set(left, 0f, right, getHeight());
        paint.setColor(color);
        // Bands are drawn at 42 of 255 alpha so they only tint the track; the alpha is put back to
        // full afterwards.
        paint.setAlpha(42);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setAlpha(255);
    }

    @Override
    public final void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is zero, so there is nothing to draw.
        if (width <= 0f || height <= 0f) {
            return;
        }
        float corner = dp(5f);
        rect.set(0f, 0f, width, height);
        paint.setColor(colors.surfaceHover);
        canvas.drawRoundRect(rect, corner, corner, paint);
        // Draw order sets what ends up on top: track, then bands, then fill, then marker, then
        // border.
        drawSegment(canvas, 0d, lowMark, colors.surfaceHover, corner);
        drawSegment(canvas, lowMark, highMark, colors.successTint, corner);
        drawSegment(canvas, highMark, limitMark, colors.orange, corner);
        drawSegment(canvas, limitMark, 1d, colors.danger, corner);
        float offset = (float) (value * width);
        if (offset > 0f) {
            rect.set(0f, 0f, offset, height);
            // The comparisons are strict, so a value exactly at highMark stays green. With the
            // defaults, 0.95 is orange and 0.99 is danger.
            paint.setColor(
                  value > limitMark
                        ? colors.danger
                        : value > highMark ? colors.orange : colors.green
            );
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
        // The marker stays at least 1dp inside each edge so the 2dp line is not clipped. At
        // density 2, a marker of 0 lands at x = 2 px.
        float markerX = Math.min(width - dp(1f), Math.max(dp(1f), (float) (marker * width)));
        paint.setColor(colors.primaryText);
        paint.setStrokeWidth(dp(2f));
        canvas.drawLine(markerX, dp(2f), markerX, height - dp(2f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(colors.borderStrong);
        // Inset by half the 1dp stroke so the whole border stays inside the view.
        rect.set(dp(0.5f), dp(0.5f), width - dp(0.5f), height - dp(0.5f));
        canvas.drawRoundRect(rect, corner, corner, paint);
        // Restores FILL style, because the shared paint's earlier fills in the next onDraw expect
        // it.
        paint.setStyle(Paint.Style.FILL);
    }
}
