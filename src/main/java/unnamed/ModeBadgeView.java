/*
 * Draws a full-width rule near the top of a LinearLayout and a small rounded badge holding the
 * label "O" or "E", on top of the child views. The constructor sets up four paints from the
 * ThemeColors palette, using dark or light fill and text colors. dispatchDraw places the badge
 * from the current width and the screen density on every draw.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.LinearLayout;

public final class ModeBadgeView extends LinearLayout {
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG), fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public final String label;

    public ModeBadgeView(Activity context, ThemeColors palette, String mode) {
        super(context);
        // Only "O" in either case gives "O"; any other mode, including null, gives "E".
        label = "O".equalsIgnoreCase(mode) ? "O" : "E";
        density = context.getResources().getDisplayMetrics().density;
        // The text size follows both density and the user's font scale, while the badge box scales
        // with density alone.
        float fontScale = density * context.getResources().getConfiguration().fontScale;
        // Clears the will-not-draw flag so this layout is drawn even without a background.
        setWillNotDraw(false);
        linePaint.setColor(palette.borderStrong);
        linePaint.setStrokeWidth(Math.max(2.0f, density * 2.0f));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(palette.dark ? Color.rgb(2, 7, 18) : Color.rgb(236, 242, 249));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1.0f, density));
        strokePaint.setColor(palette.border);
        textPaint.setColor(palette.dark ? Color.rgb(238, 244, 250) : Color.rgb(8, 20, 34));
        textPaint.setTextSize(18.0f * fontScale);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The badge's right edge sits 78dp in from the right edge but never below 29dp, so its
        // left edge never moves past 5dp; for example, width 400px at density 2 gives right 244,
        // box 196..244 by 6..54.
        float width = getWidth(), badgeWidth = density * 24.0f, badgeHeight = density * 24.0f,
                badgeRight = Math.max(density * 29.0f, width - density * 78.0f),
                badgeTop = density * 3.0f;
        RectF badge = new RectF(badgeRight - badgeWidth, badgeTop, badgeRight, badgeTop + badgeHeight);
        canvas.drawLine(0.0f, density, width, density, linePaint);
        // The fill goes first so the stroke border is drawn over its edge.
        canvas.drawRoundRect(badge, density * 5.0f, density * 5.0f, fillPaint);
        canvas.drawRoundRect(badge, density * 5.0f, density * 5.0f, strokePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // The ascent is negative, so subtracting half of ascent plus descent moves the baseline to
        // center the glyphs vertically in the box.
        canvas.drawText(label, badge.centerX(), badge.centerY() - (metrics.ascent + metrics.descent) / 2.0f, textPaint);
    }
}
