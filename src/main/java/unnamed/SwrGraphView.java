/*
 * Draws SWR sweep results as a chart of SWR against frequency, and lets a tap select the reading
 * nearest the tapped frequency. onDraw lays out a plot rectangle inside fixed density-scaled
 * margins and takes the frequency range, threshold and markers from the first run in sweeps. It
 * then plots every run from last to first, so the first run ends up on top. onTouchEvent uses the
 * same left and right margins to map a tap back to a frequency, stores the nearest reading of the
 * first run in selectedPoint and updates the listener's label. It then invalidates the view so
 * onDraw draws a ring around that reading. Callers set sweeps and listener directly.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SwrGraphView extends View {
	public final ThemeColors palette;
	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path path = new Path();
	public final RectF plotBounds = new RectF();
	public final float density;
	/**
	 * Element 0 is the primary run: its plan sets the axis range, threshold and markers, and only
	 * its readings can be selected by tapping.
	 */
	public List sweeps = Collections.emptyList();
	public SweepReading selectedPoint;
	public ActionDispatcher listener;

	public SwrGraphView(Context context, ThemeColors palette) {
		super(context);
		if (palette == null) {
			Log2.fail("SWR graph palette is required.");
			// Throwing null raises a NullPointerException after the failure is logged, so a view
			// is never built without a palette.
			throw null;
		}
		this.palette = palette;
		density = getResources().getDisplayMetrics().density;
		// A minimum of 210 dp, converted to pixels with the display density.
		setMinimumHeight(Math.round(210 * density));
		setFocusable(true);
		setClickable(true);
		setContentDescription("SWR sweep graph. No readings yet.");
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The 42 dp left margin leaves room for the SWR tick labels drawn at 13 dp. onTouchEvent
		// repeats the 42 dp and 12 dp margins, so any change here must be made there too.
		float left = 42 * density;
		float top = 14 * density;
		float right = getWidth() - 12 * density;
		float bottom = getHeight() - 30 * density;
		// If the view is smaller than its margins, nothing is drawn.
		if (right <= left || bottom <= top) {
			return;
		}
		plotBounds.set(left, top, right, bottom);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(palette.cardBackground);
		canvas.drawRoundRect(plotBounds, 5 * density, 5 * density, linePaint);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(density);
		linePaint.setColor(palette.border);
		canvas.drawRoundRect(plotBounds, 5 * density, 5 * density, linePaint);
		if (sweeps.isEmpty()) {
			drawLabel(canvas, "SWR", 4 * density, top + 12 * density, palette.secondaryText, 10);
			drawLabel(canvas, "Frequency", right - 48 * density, getHeight() - 7 * density, palette.secondaryText, 10);
			return;
		}
		SweepPlan primary = ((SweepRun) sweeps.get(0)).config;
		List segments = primary.safeIntervals;
		double target = primary.swrThreshold;
		// The x axis runs from the start of the first safe interval to the end of the last one, so
		// the primary plan must hold at least one interval.
		long start = ((SafeSweepSegment) segments.get(0)).start;
		long end = ((SafeSweepSegment) segments.get(segments.size() - 1)).end;
		double maxSwr = Math.max(3, target);
		// The axis grows to the highest reading but never beyond 10.
		for (SweepRun sweep : (List<SweepRun>) sweeps) {
			for (SweepReading point : (List<SweepReading>) sweep.readings) {
				if (point.hasReading) maxSwr = Math.max(maxSwr, point.swr);
			}
		}
		// Worked example: a threshold of 2.5 and a highest reading of 4.3 give max(3, 2.5, 4.3) =
		// 4.3, which rounds up to 5. A reading of 14 caps the axis at 10, and the Math.min clamps
		// below pin such points to the top edge.
		maxSwr = Math.min(10, Math.ceil(maxSwr));
		linePaint.setColor(palette.divider);
		linePaint.setStrokeWidth(5 * density);
		((List<SafeSweepSegment>) segments).forEach(segment -> {
			float segmentStart = xPosition(plotBounds, segment.start, start, end);
			float segmentEnd = xPosition(plotBounds, segment.end, start, end);
			// An enabled segment is marked by a dot at its start below the plot, and a disabled
			// one by a thick bar across its span. Both get boundary lines, but the end line is
			// skipped when it falls on the start line.
			if (segment.enabled) {
				canvas.drawCircle(segmentStart, bottom + 7 * density, 3 * density, linePaint);
			} else {
				float marker = bottom + 7 * density;
				canvas.drawLine(segmentStart, marker, segmentEnd, marker, linePaint);
			}
			drawVerticalLine(canvas, plotBounds, segmentStart, palette.boundary, density);
			if (segmentEnd != segmentStart) drawVerticalLine(canvas, plotBounds, segmentEnd, palette.boundary, density);
		});
		linePaint.setStrokeWidth(density);
		linePaint.setColor(palette.border);
		// One grid line is drawn for each whole SWR value from 1 up to maxSwr. SWR 1 falls on the
		// bottom edge.
		for (int swr = 1; swr <= (int) maxSwr; swr++) {
			float y = yPosition(plotBounds, swr, maxSwr);
			canvas.drawLine(plotBounds.left, y, plotBounds.right, y, linePaint);
			drawLabel(canvas, String.valueOf(swr), 13 * density, y + 4 * density, palette.secondaryText, 10);
		}

		Band requestedBand = primary.bandLimits;
		// The threshold line appears only for safety class 3, where the sweep enforces the SWR
		// limit (SessionAdapter.checkTelemetry). It is clamped so a target above the axis sits on
		// the top edge.
		if (primary.constraints.capability.safetyClass == 3) {
			float thresholdY = yPosition(plotBounds, Math.min(maxSwr, target), maxSwr);
			linePaint.setColor(palette.danger);
			linePaint.setStrokeWidth(density);
			canvas.drawLine(plotBounds.left, thresholdY, plotBounds.right, thresholdY, linePaint);
		}

		// The target frequency gets a warning-colored line at double width, and the band limits
		// get accent and green lines. xPosition does not clamp, so frequencies outside the axis
		// range land outside the plot.
		float currentX = xPosition(plotBounds, primary.targetFrequency, start, end);
		drawVerticalLine(canvas, plotBounds, currentX, palette.warning, 2 * density);
		float bandStartX = xPosition(plotBounds, requestedBand.startFrequency, start, end);
		drawVerticalLine(canvas, plotBounds, bandStartX, palette.accent, density);
		float bandEndX = xPosition(plotBounds, requestedBand.stopFrequency, start, end);
		drawVerticalLine(canvas, plotBounds, bandEndX, palette.green, density);

		// Frequencies are in hertz, so dividing by 1,000,000 labels the ends in MHz to three
		// decimals; for example 14,000,000 Hz gives 14.000. Locale.US keeps the decimal separator
		// a period.
		String startLabel = String.format(Locale.US, "%.3f", start / 1_000_000.0);
		drawLabel(canvas, startLabel, plotBounds.left, getHeight() - 7 * density, palette.secondaryText, 9);
		String endLabel = String.format(Locale.US, "%.3f MHz", end / 1_000_000.0);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(palette.secondaryText);
		linePaint.setTextSize(9 * density);
		linePaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(endLabel, plotBounds.right, getHeight() - 7 * density, linePaint);

		// Run 0 is orange, run 1 accent, and runs 2 and later all green. Counting down paints run
		// 0 last, so it sits on top.
		int[] colors = {palette.orange, palette.accent, palette.green};
		int number = sweeps.size() - 1;
		while (number >= 0) {
			SweepRun sweep = (SweepRun) sweeps.get(number);
			int color = colors[Math.min(number, 2)];
			boolean current = number == 0;
			linePaint.setColor(color);
			linePaint.setStrokeWidth((current ? 2f : 1f) * density);
			linePaint.setStyle(Paint.Style.STROKE);
			path.reset();
			Iterator points = sweep.config.sweepPoints.iterator();
			Long lastFrequency = null;
			boolean hasPreviousPoint = false;
			while (points.hasNext()) {
				long frequency = (Long) points.next();
				// Each planned frequency is matched to the first reading with exactly that
				// frequency. A planned point with no valid reading breaks the line at that point.
				SweepReading sweepPoint = ((List<SweepReading>) sweep.readings).stream()
						.filter(point -> point.frequencyHz == frequency)
						.findFirst().orElse(null);
				if (sweepPoint == null || !sweepPoint.hasReading) {
					hasPreviousPoint = false;
					lastFrequency = null;
					continue;
				}
				final long value = sweepPoint.frequencyHz;
				final Long previous = lastFrequency;
				// Two consecutive points are joined only when a single safe interval contains
				// both, so the line never bridges the gap between intervals.
				boolean connected = previous != null && ((List<SafeSweepSegment>) sweep.config.safeIntervals).stream()
						.anyMatch(segment -> segment.contains(previous) && segment.contains(value));
				float x = xPosition(plotBounds, sweepPoint.frequencyHz, start, end);
				float y = yPosition(plotBounds, Math.min(maxSwr, sweepPoint.swr), maxSwr);
				// A missing sample or a segment boundary breaks the plotted line.
				if (!hasPreviousPoint || !connected) path.moveTo(x, y);
				else path.lineTo(x, y);
				hasPreviousPoint = true;
				lastFrequency = sweepPoint.frequencyHz;
			}
			canvas.drawPath(path, linePaint);
			linePaint.setStyle(Paint.Style.FILL);
			for (SweepReading point : (List<SweepReading>) sweep.readings) {
				if (!point.hasReading) continue;
				canvas.drawCircle(xPosition(plotBounds, point.frequencyHz, start, end), yPosition(plotBounds, Math.min(maxSwr, point.swr), maxSwr), (current ? 3f : 2f) * density, linePaint);
			}
			// The run's best reading, as chosen by bestReading, gets a 5 dp ring in the run's
			// color.
			SweepReading best = sweep.bestReading();
			if (best != null) {
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeWidth(2 * density);
				canvas.drawCircle(xPosition(plotBounds, best.frequencyHz, start, end), yPosition(plotBounds, Math.min(maxSwr, best.swr), maxSwr), 5 * density, linePaint);
			}
			number--;
		}
		if (selectedPoint != null && selectedPoint.hasReading) {
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2 * density);
			linePaint.setColor(palette.primaryText);
			// Here the SWR is not clamped to maxSwr, but yPosition limits the fraction to 0
			// through 1, so the ring still lands inside the plot.
			canvas.drawCircle(xPosition(plotBounds, selectedPoint.frequencyHz, start, end), yPosition(plotBounds, selectedPoint.swr, maxSwr), 6 * density, linePaint);
		}
	}

	@Override
	public final boolean performClick() {
		// Lets the superclass handle the click and always reports it as handled.
		super.performClick();
		return true;
	}

	public final void drawLabel(Canvas canvas, String text, float x, float y, int color, float size) {
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setColor(color);
		linePaint.setTextSize(size * density);
		linePaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, linePaint);
	}

	public final void drawVerticalLine(Canvas canvas, RectF bounds, float x, int color, float strokeWidth) {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(color);
		linePaint.setStrokeWidth(strokeWidth);
		canvas.drawLine(x, bounds.top, x, bounds.bottom, linePaint);
	}

	/**
	 * Maps frequency to x linearly; an empty or reversed range returns the center. Example: bounds
	 * from 100 to 300 with an axis from 14,000,000 to 14,350,000 put 14,175,000 at 100 + 200 × 0.5
	 * = 200.
	 */
	public static float xPosition(RectF bounds, long value, long start, long stop) {
		if (stop <= start) return bounds.centerX();
		return bounds.left + bounds.width() * (value - start) / (stop - start);
	}

	/**
	 * Maps SWR 1 to the bottom edge and maxSwr to the top, clamping values outside that range to
	 * the edges. Example: with maxSwr 5, an SWR of 3 gives a fraction of 0.5, halfway up. onDraw
	 * keeps maxSwr at 3 or more, so the divisor is never zero there.
	 */
	public static float yPosition(RectF bounds, double swr, double maxSwr) {
		double fraction = Math.max(0, Math.min(1, (swr - 1) / (maxSwr - 1)));
		return (float) (bounds.bottom - bounds.height() * fraction);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift selects a point. Every other event still returns true, which keeps
		// the touch stream coming to this view.
		if (event.getAction() != MotionEvent.ACTION_UP || sweeps.isEmpty()) return true;
		super.performClick();
		SweepPlan primary = ((SweepRun) sweeps.get(0)).config;
		long start = ((SafeSweepSegment) primary.safeIntervals.get(0)).start;
		long end = ((SafeSweepSegment) primary.safeIntervals.get(primary.safeIntervals.size() - 1)).end;
		float left = 42 * density;
		float right = getWidth() - 12 * density;
		if (right <= left) return true;
		// Example: with margins at 42 and 342 px, a tap at x 192 gives a fraction of 0.5 and
		// selects the axis midpoint. Taps inside the margins clamp to the ends of the axis.
		double fraction = Math.max(0.0, Math.min(1.0, (event.getX() - left) / (right - left)));
		long target = start + Math.round((end - start) * fraction);
		SweepReading nearest = null;
		long smallest = Long.MAX_VALUE;
		// Does a linear search over all readings of the first run, including ones without a
		// reading. The strict comparison means a tie keeps the earlier reading.
		for (SweepReading point : (List<SweepReading>) ((SweepRun) sweeps.get(0)).readings) {
			long distance = Math.abs(point.frequencyHz - target);
			if (nearest == null || distance < smallest) {
				nearest = point;
				smallest = distance;
			}
		}
		selectedPoint = nearest;
		// The listener's target is cast to Panel, and its selection label shows the chosen
		// reading's describe text.
		if (listener != null && nearest != null) ((Panel) listener.target).selectionLabel.setText(nearest.describe());
		invalidate();
		return true;
	}
}
