/*
 * Draws a quarter-circle angle gauge near the lower-left corner from a TakeoffResult model, with
 * text starting at the view's horizontal midline. onSizeChanged fixes the center, radius and arc
 * bounds, which onDraw reuses on every frame. When model.receivers is at least 10, onDraw shows
 * the low-to-high range as faded rays under a glowing arc band, thin needles at both ends and a
 * main needle at model.angle, plus three text lines. Below 10 it shows dashed placeholder arcs and
 * a collecting message. Nothing is drawn while the model is null, and the view starts hidden.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import app.belleto.app.R;

public final class TakeoffGaugeView extends View {
	public final ThemeColors colors;
	public final float density;
	/**
	 * A single stroke paint is reused for every shape, so each drawing step sets its own style,
	 * cap, width and color first.
	 */
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF arcBounds = new RectF();

	public TakeoffResult model;
	public String primaryText = "";
	public String secondaryText = "";
	public String tertiaryText = "";
	public String statusText = "";
	public float centerX;
	public float centerY;
	public float radius;

	public TakeoffGaugeView(Context context, ThemeColors colors) {
		super(context);
		this.colors = colors;
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setShadowLayer(2.5f * density, 0, density, Color.BLACK);
		setClickable(true);
		setFocusable(true);
		// Starts hidden, so nothing shows until some other code makes it visible.
		setVisibility(GONE);
	}

	// Quarter-circle gauge anchored near the bottom-left corner.
	@Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example with density 2 in a 200 by 150 view: centerX 28, centerY 122, radius min(106,
		// min(78, 86)) = 78, which leaves 22 units of space above the arc.
		centerX = 14 * density;
		centerY = h - 14 * density;
		radius = Math.min(53 * density, Math.min(centerY - 22 * density, w * 0.43f));
		arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
	}

	@Override public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TakeoffResult model = this.model;
		if (model == null) {
			return;
		}
		int zoom = model.receivers;
		int reference = model.angle;
		float width = getWidth();
		float height = getHeight();
		// Each outline is drawn twice, a wide translucent black pass and then a narrower white
		// pass. The arc starts at -90 and sweeps 90 clockwise, covering the upper-right quadrant.
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(4 * density);
		strokePaint.setColor(withAlpha(Color.BLACK, 185));
		canvas.drawArc(arcBounds, -90, 90, false, strokePaint);
		canvas.drawLine(centerX, centerY, centerX + radius + 4 * density, centerY, strokePaint);
		canvas.drawLine(centerX, centerY, centerX, centerY - radius - 4 * density, strokePaint);
		strokePaint.setStrokeWidth(2 * density);
		strokePaint.setColor(withAlpha(Color.WHITE, 190));
		canvas.drawArc(arcBounds, -90, 90, false, strokePaint);
		canvas.drawLine(centerX, centerY, centerX + radius + 4 * density, centerY, strokePaint);
		canvas.drawLine(centerX, centerY, centerX, centerY - radius - 4 * density, strokePaint);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(withAlpha(Color.WHITE, 155));
		// Ticks sit every 15 degrees from 0 to 90, with 7-unit ticks at multiples of 30 and 4-unit
		// ticks otherwise. Angles run counterclockwise from the horizontal, so y subtracts the
		// sine because canvas y grows downward.
		for (int i = 0; i <= 90; i += 15) {
			double radians = Math.toRadians(i);
			float markLength = i % 30 == 0 ? 7 * density : 4 * density;
			float inner = radius - markLength;
			float startX = centerX + (float) Math.cos(radians) * inner;
			float startY = centerY - (float) Math.sin(radians) * inner;
			float endX = centerX + (float) Math.cos(radians) * radius;
			float endY = centerY - (float) Math.sin(radians) * radius;
			canvas.drawLine(startX, startY, endX, endY, strokePaint);
		}
		if (zoom >= 10) {
			float currentX = centerX;
			float currentY = centerY;
			float length = radius;
			int observed = model.low;
			int predicted = model.high;
			// span is the larger distance from the angle to either end, at least 1. For example,
			// with low 20, angle 30 and high 50, span is 20; the ray at 30 gets alpha 120 and the
			// ray at 50 gets round(28 + 92·e^-2) = 40.
			double span = Math.max(1.0, Math.max(reference - observed, predicted - reference));
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.BUTT);
			strokePaint.setStrokeWidth(2.2f * density);
			// There is one ray per whole degree from low to high inclusive, each running from 5
			// units off the center to one unit inside the arc.
			for (int zoomValue = observed; zoomValue <= predicted; zoomValue++) {
				double normalized = Math.abs(zoomValue - reference) / span;
				int alpha = (int) Math.round(28 + 92 * Math.exp(-2 * normalized * normalized));
				double radians = Math.toRadians(zoomValue);
				float startX = currentX + (float) Math.cos(radians) * (5 * density);
				float startY = currentY - (float) Math.sin(radians) * (5 * density);
				float endX = currentX + (float) Math.cos(radians) * (length - density);
				float endY = currentY - (float) Math.sin(radians) * (length - density);
				strokePaint.setColor(withAlpha(colors.accentLight, alpha));
				canvas.drawLine(startX, startY, endX, endY, strokePaint);
			}
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.BUTT);
			strokePaint.setStrokeWidth(12 * density);
			// Each step draws a 1.15-degree arc whose alpha, between 95 and 255, depends on the
			// step's midpoint. The negated start turns counterclockwise gauge degrees into the
			// canvas's clockwise sweep, and each arc overlaps the next by 0.15 degrees.
			for (int zoomValue = observed; zoomValue < predicted; zoomValue++) {
				double normalized = Math.abs(zoomValue + 0.5 - reference) / span;
				int alpha = (int) Math.round(95 + 160 * Math.exp(-2.2 * normalized * normalized));
				strokePaint.setColor(withAlpha(colors.accentLight, alpha));
				canvas.drawArc(arcBounds, -(zoomValue + 1.0f), 1.15f, false, strokePaint);
			}
			drawNeedle(canvas, currentX, currentY, length, model.low);
			drawNeedle(canvas, currentX, currentY, length, model.high);
			float cx = centerX;
			float cy = centerY;
			float needleLength = radius;
			// The main needle is a black 5-unit line under a white 2.5-unit line, ending two units
			// inside the arc, with a filled 3-unit dot at the pivot.
			double radians = Math.toRadians(reference);
			float endX = cx + (float) Math.cos(radians) * (needleLength - 2 * density);
			float endY = cy - (float) Math.sin(radians) * (needleLength - 2 * density);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);
			strokePaint.setStrokeWidth(5 * density);
			strokePaint.setColor(withAlpha(Color.BLACK, 210));
			canvas.drawLine(cx, cy, endX, endY, strokePaint);
			strokePaint.setStrokeWidth(2.5f * density);
			strokePaint.setColor(Color.WHITE);
			canvas.drawLine(cx, cy, endX, endY, strokePaint);
			strokePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, 3 * density, strokePaint);
		} else {
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeCap(Paint.Cap.BUTT);
			strokePaint.setStrokeWidth(7 * density);
			strokePaint.setColor(withAlpha(colors.accentLight, 75));
			// Starts 4, 12, and so on up to 60 give eight 4-degree dashes, covering gauge angles 5
			// to 9, 13 to 17, and so on up to 61 to 65.
			for (int start = 4; start < 64; start += 8) {
				canvas.drawArc(arcBounds, -(start + 5.0f), 4, false, strokePaint);
			}
		}
		float textX = width * 0.5f;
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.rgb(205, 218, 231));
		textPaint.setTextSize(9 * density);
		// All text is left-aligned from the horizontal midline; the title baseline sits 17 units
		// down.
		canvas.drawText(getResources().getString(R.string.takeoff_title), textX, 17 * density, textPaint);
		if (zoom >= 10) {
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(24 * density);
			canvas.drawText(primaryText, textX, 45 * density, textPaint);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setColor(Color.rgb(205, 218, 231));
			textPaint.setTextSize(10 * density);
			canvas.drawText(secondaryText, textX, 63 * density, textPaint);
			// In short views the third line's baseline is pulled up, so it stays at least 10 units
			// above the bottom.
			canvas.drawText(tertiaryText, textX, Math.min(height - 10 * density, 80 * density), textPaint);
		} else {
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(14 * density);
			canvas.drawText(getResources().getString(R.string.collecting), textX, 42 * density, textPaint);
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setColor(Color.rgb(205, 218, 231));
			textPaint.setTextSize(10 * density);
			canvas.drawText(statusText, textX, 61 * density, textPaint);
		}
	}

	/**
	 * Draws a thin accent line from the pivot to one unit inside the arc at the given degree;
	 * onDraw uses it to mark the low and high ends.
	 */
	public final void drawNeedle(Canvas canvas, float x, float y, float radius, int angle) {
		double radians = Math.toRadians(angle);
		float innerX = x + (float) Math.cos(radians) * (radius - density);
		float innerY = y - (float) Math.sin(radians) * (radius - density);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(1.4f * density);
		strokePaint.setColor(withAlpha(colors.accentLight, 215));
		canvas.drawLine(x, y, innerX, innerY, strokePaint);
	}

	/**
	 * Keeps the color's red, green and blue but replaces its alpha with the given value clamped to
	 * 0..255, so 300 becomes 255 and -5 becomes 0.
	 */
	public static int withAlpha(int color, int alpha) {
		return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color),
				Color.green(color), Color.blue(color));
	}
}
