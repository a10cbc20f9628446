/*
 * Draws an analog gauge on a Canvas for transmit power (meterKind 1) or SWR (any other nonzero
 * kind), with a live needle and a peak needle. setReadings cleans the raw readings, starts
 * ValueAnimator runs through animateTo and invalidates. onDraw then paints body, zones, ticks,
 * labels, needles and a text readout. Needle positions stay in meter units and become a 0..1
 * fraction only at draw time, via scaleFraction or Clock.swrFraction, then an angle via angleFor.
 * All drawing shares one Paint, so each step sets the style, shader and shadow it needs.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

public final class MeterView extends View {

    /**
     * Supplies the dark flag and the green, orange and danger colors used for zones, ticks, labels
     * and needles.
     */
    public final ThemeColors style;
    /**
     * 1 selects the power scale; every other value that passes the constructor check selects the
     * SWR scale.
     */
    public final int meterKind;
    /**
     * Shared by every drawing method; each caller sets its own style, width, color, text settings,
     * shader and shadow before drawing.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The four rectangles are reused on every draw so onDraw allocates none.
     */
    public final RectF backgroundRect = new RectF();
    public final RectF faceRect = new RectF();
    public final RectF scaleRect = new RectF();
    public final RectF readoutRect = new RectF();
    /**
     * Last sanitized readings, or null when none is valid; displayedValue drives the readout text,
     * and both serve as the from value for the next animateTo.
     */
    public Double displayedValue;
    public Double displayedPeak;
    /**
     * Running animators, or null when none runs; they are cancelled and dropped on detach or when
     * a reading turns null.
     */
    public ValueAnimator valueAnimator;
    public ValueAnimator peakAnimator;
    /**
     * Current needle positions in meter units, moved by the animators; a null position hides that
     * needle in onDraw.
     */
    public Double animatedValue;
    public Double animatedPeak;
    /**
     * Full-scale watts for the power meter; setReadings keeps it at least 0.1.
     */
    public double scaleMax = 10.0;
    public String placeholderText = "Waiting for TX telemetry";

    /**
     * Both checks go through RemoteDataLoader.throwIllegalMessage; the following throw null ends
     * the path in an exception even if that call returns.
     */
    public MeterView(Context context, ThemeColors style, int meterKind) {
        super(context);
        if (style == null) {
            RemoteDataLoader.throwIllegalMessage("Meter style is required.");
            throw null;
        }
        // A kind of 0 is refused, with the same message as a missing style.
        if (meterKind == 0) {
            RemoteDataLoader.throwIllegalMessage("Meter style is required.");
            throw null;
        }
        this.style = style;
        this.meterKind = meterKind;
        setMinimumHeight(Math.round(dp(210.0F)));
        // setShadowLayer is used on shapes in onDraw and drawNeedle, and a software layer renders
        // those shadows on every API level.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Maps a fraction, clamped to 0..1, onto a 140-degree arc in Canvas angles, which run
     * clockwise from the positive x axis with y pointing down. 0 gives 200, 0.5 gives 270
     * (straight up) and 1 gives 340.
     */
    public static float angleFor(double fraction) {
        return (float)(200.0 + Math.max(0.0, Math.min(1.0, fraction)) * 140.0);
    }

    /**
     * Moves the peak or live needle toward to, in meter units. A null to cancels and clears that
     * needle; a to equal to from leaves any running animation alone; otherwise the needle starts
     * from where it is now, or from the scale bottom.
     */
    public final void animateTo(boolean peak, Double from, Double to) {
        ValueAnimator animator;
        Double current;
        double startFraction;
        if (peak) {
            animator = peakAnimator;
        } else {
            animator = valueAnimator;
        }
        if (peak) {
            current = animatedPeak;
        } else {
            current = animatedValue;
        }
        if (to == null) {
           if (animator != null) {
               animator.cancel();
           }
            if (peak == true) {
                peakAnimator = null;
                animatedPeak = null;
            } else {
                valueAnimator = null;
                animatedValue = null;
            }
        } else {
            if (from == null || Double.compare(((Number)from).doubleValue(), ((Number)to).doubleValue()) != 0) {
                if (animator != null) {
                    animator.cancel();
                }
                // startFraction holds a reading, not a fraction: the needle's current value, else
                // 0 W for power or 1:1 for SWR.
                startFraction = current != null ? ((Number)current).doubleValue() : meterKind == 1 ? 0.0 : 1.0;
                // Start and end are turned into scale fractions only to pick the duration.
                double startFraction2 = meterKind == 1 ? this.scaleFraction(startFraction) : Clock.swrFraction(startFraction);
                double endFraction = meterKind == 1 ? this.scaleFraction(to) : Clock.swrFraction(((Number)to).doubleValue());
                ValueAnimator animator2 = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                // falling needles move slower than rising ones
                long duration2 = endFraction < startFraction2 ? 1400L : 650L;
                // Rising runs take 280 to 650 ms and falling runs 650 to 1400 ms, depending on
                // distance.
                long minDuration = endFraction < startFraction2 ? 650L : 280L;
                // The distance in fractions is capped at 1. Example: rising over half the scale
                // gives 280 + round(370 × 0.5) = 465 ms, and a full fall gives 1400 ms.
                animator2.setDuration(minDuration + Math.round((duration2 - minDuration) * Math.min(1.0, Math.abs(endFraction - startFraction2))));
                // The animator only runs 0 to 1; the listener gets the start and target readings
                // and the peak flag to turn that progress into a needle position.
                animator2.addUpdateListener((ValueAnimator.AnimatorUpdateListener)(new EaseAnimatorUpdateListener(this, startFraction, to, peak)));
                // The needle is set to the start reading at once, so onDraw has a position before
                // the first update arrives.
                if (peak) {
                    animatedPeak = startFraction;
                    peakAnimator = animator2;
                } else {
                    animatedValue = startFraction;
                    valueAnimator = animator2;
                }
                animator2.start();
            }
        }
    }


    /**
     * Converts dp to pixels with the display density; example: 12 dp at density 2.0 is 24 px.
     */
    public final float dp(float value) {
        return value * this.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws an arc between two scale fractions using the paint's current style and width, which
     * onDraw sets to a 5 dp stroke first. The sweep is 140 degrees times the span, so 0.82 to 0.94
     * sweeps 16.8 degrees.
     */
    public final void drawZone(Canvas canvas, RectF rect, double startFraction, double endFraction, int color) {
        float startAngle = angleFor(startFraction);
        float sweep = (float)(140.0 * (endFraction - startFraction));
        Paint zonePaint = paint;
        zonePaint.setColor(color);
        canvas.drawArc(rect, startAngle, sweep, false, zonePaint);
    }

    // Position of a power reading on the scale, clamped to 0..1.
    private double scaleFraction(Double value) {
        double fraction;
        if (value != null) {
            double display = ((Number)value).doubleValue();
            // A null, NaN or infinite reading, or a scale max that is not a positive finite
            // number, gives 0. Example: 7.5 with scaleMax 10 gives 0.75, and 12 gives 1.
            if (Double.isFinite(display) && Double.isFinite(this.scaleMax) && !(this.scaleMax <= 0.0)) {
                fraction = Math.max((double)0.0F, Math.min((double)1.0F, display / this.scaleMax));
                return fraction;
            }
        }

        fraction = (double)0.0F;
        return fraction;
    }

    /**
     * Draws one needle as a line through the dial center: the tip stops 18 dp inside the radius
     * and the tail reaches 12 dp past the center. onDraw passes primary true for the peak, a wider
     * translucent blue line, and false for the live reading, a solid red line with a shadow.
     */
    public final void drawNeedle(Canvas canvas, float cx, float cy, float radius, double display, boolean primary) {
        double fraction;
        if (meterKind == 1) {
            fraction = scaleFraction(display);
        } else {
            fraction = Clock.swrFraction(display);
        }

        float angle = angleFor(fraction);
        double radians = Math.toRadians((double)angle);
        float tipX = cx + (float)Math.cos(radians) * (radius - dp(18.0F));
        float tipY = cy + (float)Math.sin(radians) * (radius - dp(18.0F));
        float tailX = cx - (float)Math.cos(radians) * dp(12.0F);
        float tailY = cy - (float)Math.sin(radians) * dp(12.0F);
        Paint needlePaint = paint;
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        float strokeWidth;
        int color;
        if (primary) {
            strokeWidth = 4.0F;
        } else {
            strokeWidth = 3.0F;
        }

        needlePaint.setStrokeWidth(dp(strokeWidth));

        if (primary) {
            if (style.dark) {
                color = Color.argb(135, 65, 190, 255);
            } else {
                color = Color.argb(125, 0, 100, 185);
            }
        } else {
            if (style.dark) {
                color = Color.rgb(255, 88, 78);
            } else {
                color = Color.rgb(190, 20, 20);
            }
        }

        needlePaint.setColor(color);
        if (!primary) {
            needlePaint.setShadowLayer(dp(3.0F), dp(1.0F), dp(2.0F), Color.argb(150, 0, 0, 0));
        }

        canvas.drawLine(tailX, tailY, tipX, tipY, needlePaint);
        // The shadow is removed so later drawing with the shared paint is not shadowed.
        needlePaint.clearShadowLayer();
    }

    
    /**
     * Draws a tick from the dial edge inward, 17 dp long for major marks and 10 dp for minor ones,
     * and centers its label 34 dp inside the radius on the same angle.
     */
    public final void drawScaleMark(Canvas canvas, float cx, float cy, float radius, double fraction, String label, int color, boolean major) {
        float angle = angleFor(fraction);
        double radians = Math.toRadians((double)angle);
        float outerX = cx + (float)Math.cos(radians) * radius;
        float outerY = cy + (float)Math.sin(radians) * radius;
        float innerRadius = radius - dp(major ? 17.0F : 10.0F);
        float innerX = cx + (float)Math.cos(radians) * innerRadius;
        float innerY = cy + (float)Math.sin(radians) * innerRadius;
        Paint markPaint = paint;
        markPaint.setStyle(Paint.Style.STROKE);
        float strokeWidth;
        if (major) {
            strokeWidth = 2.0F;
        } else {
            strokeWidth = 1.0F;
        }
        markPaint.setStrokeWidth(dp(strokeWidth));
        markPaint.setColor(color);
        canvas.drawLine(innerX, innerY, outerX, outerY, markPaint);
        float labelRadius = radius - dp(34.0F);
        // The paint is left in fill style with bold centered text; onDraw sets these again before
        // its next text.
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float textSize;
        if (major) {
            textSize = 12.0F;
        } else {
            textSize = 10.0F;
        }
        markPaint.setTextSize(dp(textSize));
        markPaint.setTextAlign(Paint.Align.CENTER);
        float labelX = cx + (float)Math.cos(radians) * labelRadius;
        float labelY = cy + (float)Math.sin(radians) * labelRadius;
        // Negating half the sum of ascent and descent moves the baseline so the label is centered
        // vertically on its point rather than sitting on it.
        float pivot = -(markPaint.descent() + markPaint.ascent()) / 2.0F;
        canvas.drawText(label, labelX, labelY + pivot, markPaint);
    }

    /**
     * Locale.US keeps a dot as the decimal mark on every device. Example: 12.345 gives "12.3 W" on
     * the power meter, and 1.5 gives "1.50 : 1" on the SWR meter.
     */
    public final String formatValue(double value) {
        String pattern;
        if (meterKind == 1) {
            pattern = "%.1f W";
        } else {
            pattern = "%.2f : 1";
        }

        Locale locale = Locale.US;
        Object[] args = new Object[]{value};
        String formattingResult = String.format(locale, pattern, args);
        return formattingResult;
    }

    /**
     * Uses the same thresholds as the zone arcs in onDraw, so a tick or label takes the color of
     * the zone under it. Example: 0.9 on the power meter is orange, 0.95 is danger, and 0.5 on the
     * SWR meter is orange.
     */
    public final int zoneColor(double fraction, int normalColor) {
        int color;
        if (meterKind == 1) {
            if (fraction >= 0.94) {
                color = style.danger;
            } else if (fraction >= 0.82) {
                color = style.orange;
            } else {
                color = normalColor;
            }

            return color;
        } else {
            if (fraction >= 0.6) {
                color = style.danger;
            } else if (fraction >= 0.4) {
                color = style.orange;
            } else {
                color = normalColor;
            }

            return color;
        }
    }

    /**
     * animateTo runs before displayedValue and displayedPeak are updated, so it compares against
     * the previous readings and does not restart a needle whose reading is unchanged.
     */
    public final void setReadings(Double rawValue, Double rawPeak, double scale, String placeholder) {
        Double safeValue = this.sanitize(rawValue);
        Double safePeak = this.sanitize(rawPeak);
        // A new scale moves the power needles on the next draw without animation, because
        // drawNeedle computes fractions from meter units at draw time.
        this.scaleMax = Math.max(0.1, scale);
        this.placeholderText = placeholder;
        this.animateTo(false, this.displayedValue, safeValue);
        this.animateTo(true, this.displayedPeak, safePeak);
        this.displayedValue = safeValue;
        this.displayedPeak = safePeak;
        String label;
        if (safeValue != null) {
            label = this.formatValue(((Number)safeValue).doubleValue());
        } else {
            label = placeholder;
        }
        // Example description: "Power output meter, 12.3 W, five second peak 15.0 W"; with no
        // valid value, the placeholder stands in for the reading.
        String peakLabel = safePeak == null ? "" : ", five second peak ".concat(this.formatValue(((Number)safePeak).doubleValue()));
        String desc = new StringBuilder(this.meterKind == 1 ? "Power output meter, " : "SWR meter, ").append(label).append(peakLabel).toString();
        this.setContentDescription((CharSequence)desc);

        // invalidate redraws the readout and scale labels even when neither needle needs
        // animating.
        invalidate();
    }

    /**
     * Returns null for a null, NaN or infinite reading, a negative power or an SWR below 1. A null
     * reading hides its needle and, for the live value, brings up the placeholder text.
     */
    public final Double sanitize(Double value) {
        Double safeValue;
        if (value != null && Double.isFinite(((Number)value).doubleValue())) {
            if (meterKind == 1) {
                safeValue = (((Number)value).doubleValue() >= 0.0F) ? value : null;
            } else {
                safeValue = (((Number)value).doubleValue() >= 1.0F) ? value : null;
            }
        } else {
            safeValue = null;
        }
        return safeValue;
    }

    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator animator1;
        animator1 = valueAnimator;
        if (animator1 != null) {
            animator1.cancel();
        }
        ValueAnimator animator2;
        animator2 = peakAnimator;
        if (animator2 != null) {
            animator2.cancel();
        }
        valueAnimator = null;
        peakAnimator = null;
        super.onDetachedFromWindow();
    }

    /**
     * Restarts any needle animation that a detach cut short, so the needles reach the displayed
     * readings again.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null from always passes animateTo's equality check, so the needle restarts from the
        // position it held at detach.
        if (displayedValue != null && !displayedValue.equals(animatedValue)) {
            animateTo(false, null, displayedValue);
        }
        if (displayedPeak != null && !displayedPeak.equals(animatedPeak)) {
            animateTo(true, null, displayedPeak);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cyRaw;
        float radius;
        float cxRaw;
        float w = (float)getWidth();
        // cxRaw holds the view height here; nothing is drawn until both width and height are
        // positive.
        cxRaw = (float)getHeight();
        if (w <= 0.0F || cxRaw <= 0.0F) {
            return;
        }
        boolean dark = style.dark;
        int background = Color.rgb(252, 253, 255);
        if (dark) {
            background = Color.rgb(5, 8, 12);
        }

        // -1 is the color int for opaque white, the text color on the dark theme.
        int text = -1;
        if (!dark) {
            text = Color.rgb(18, 23, 28);
        }

        int muted;
        if (dark) {
            muted = Color.rgb(180, 190, 201);
        } else {
            muted = Color.rgb(72, 82, 92);
        }

        RectF cx = backgroundRect;
        RectF cy = cx;
        float left = dp(1.0F);
        float top = dp(1.0F);
        float right = w - dp(1.0F);
        float bottom = cxRaw - dp(1.0F);
        cy.set(left, top, right, bottom);

        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        int bodyStart = Color.rgb(207, 215, 224);
        if (dark) {
            bodyStart = Color.rgb(69, 77, 87);
        }
        int bodyEnd = Color.rgb(105, 116, 128);
        if (dark) {
            bodyEnd = Color.rgb(15, 20, 27);
        }
        // The body gradient runs top to bottom over the full height, with a drop shadow; both are
        // cleared right after, so the face and later shapes draw flat.
        p.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, cxRaw, bodyStart, bodyEnd, Shader.TileMode.CLAMP));
        p.setShadowLayer(dp(5.0f), 0.0f, dp(2.0f), Color.argb(100, 0, 0, 0));
        canvas.drawRoundRect(backgroundRect, dp(14.0f), dp(14.0f), p);
        p.clearShadowLayer();
        p.setShader(null);
        faceRect.set(dp(5.0f), dp(5.0f), w - dp(5.0f), cxRaw - dp(5.0f));
        p.setColor(background);
        canvas.drawRoundRect(faceRect, dp(10.0f), dp(10.0f), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.0f));
        p.setColor(dark ? Color.rgb(102, 117, 132) : Color.rgb(126, 140, 153));
        canvas.drawRoundRect(faceRect, dp(10.0f), dp(10.0f), p);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        // The title size is 9.5% of the height up to 19 dp, and its baseline sits at 10.5% of the
        // height but at least 23 dp from the top.
        p.setTextSize(Math.min(dp(19.0f), cxRaw * 0.095f));
        p.setColor(text);
        String title = meterKind == 1 ? "POWER OUTPUT" : "STANDING WAVE RATIO";
        canvas.drawText(title, w / 2.0f, Math.max(dp(23.0f), cxRaw * 0.105f), p);

        // The dial center sits at 72% of the height, and the radius fits both width and height.
        // Example: a 400 by 300 px view gives center y 216 and radius min(168, 156) = 156.
        cyRaw = cxRaw * 0.72f;
        radius = Math.min(w * 0.42f, cxRaw * 0.52f);
        scaleRect.set(w / 2f - radius, cyRaw - radius, w / 2f + radius, cyRaw + radius);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeWidth(dp(11.0f));
        p.setColor(dark ? Color.rgb(26, 34, 43) : Color.rgb(221, 226, 232));
        // An 11 dp track covers the whole 200 to 340 degree arc, and the 5 dp zone arcs are drawn
        // centered on the same line.
        canvas.drawArc(scaleRect, 200.0f, 140.0f, false, p);
        p.setStrokeWidth(dp(5.0f));
        if (meterKind == 1) {
            drawZone(canvas, scaleRect, 0.0, 0.82, style.green);
            drawZone(canvas, scaleRect, 0.82, 0.94, style.orange);
            drawZone(canvas, scaleRect, 0.94, 1.0, style.danger);
        } else {
            drawZone(canvas, scaleRect, 0.0, 0.40, style.green);
            drawZone(canvas, scaleRect, 0.40, 0.60, style.orange);
            drawZone(canvas, scaleRect, 0.60, 1.0, style.danger);
        }

        // Minor ticks fall at every 1/30 of the scale; multiples of 5 are skipped, leaving 24
        // ticks and freeing the seven sixths positions where the power meter's labeled marks fall.
        for (int i = 0; i <= 30; i++) {
            if (i % 5 == 0) continue;
            double fraction = i / 30.0;
            double angle = Math.toRadians(angleFor(fraction));
            float outerRadius = radius + dp(1.0f);
            float innerRadius = radius - dp(7.0f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.0f));
            p.setColor(zoneColor(fraction, muted));
            canvas.drawLine(
                w / 2f + (float) Math.cos(angle) * innerRadius,
                cyRaw + (float) Math.sin(angle) * innerRadius,
                w / 2f + (float) Math.cos(angle) * outerRadius,
                cyRaw + (float) Math.sin(angle) * outerRadius,
                p
            );
        }
        if (meterKind == 1) {
            for (int i = 0; i <= 6; i++) {
                double fraction = i / 6.0;
                double value = scaleMax * fraction;
                // Labels within 0.01 of a whole number drop the decimal; with scaleMax 10 the
                // marks read 0, 1.7, 3.3, 5, 6.7, 8.3 and 10.
                String label = Math.abs(value - Math.rint(value)) < 0.01
                    ? String.format(Locale.US, "%.0f", value)
                    : String.format(Locale.US, "%.1f", value);
                String tickLabel = label;
                drawScaleMark(canvas, w / 2f, cyRaw, radius, fraction, tickLabel, zoneColor(fraction, text), true);
            }
        } else {
            // SWR marks sit at fixed ratios placed by Clock.swrFraction; the 1.2 mark (i == 1) is
            // drawn as minor, and an infinity mark closes the scale at fraction 1.
            double[] swrV = {1.0, 1.2, 1.5, 2.0, 3.0, 5.0, 10.0};
            String[] swl = {"1", "1.2", "1.5", "2", "3", "5", "10"};
            for (int i = 0; i < swrV.length; i++) {
                double val = swrV[i];
                double fraction = Clock.swrFraction(val);
                drawScaleMark(canvas, w / 2f, cyRaw, radius, fraction, swl[i], zoneColor(fraction, text), i != 1);
            }
            drawScaleMark(canvas, w / 2f, cyRaw, radius, 1.0, "\u221e", style.danger, true);
        }
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(dp(11.0f));
        p.setColor(muted);
        canvas.drawText(meterKind == 1 ? "WATTS" : "RATIO", w / 2f, cyRaw - 0.22f * radius, p);
        // The peak needle is drawn first, so the live needle lies on top of it.
        if (animatedPeak != null) {
            drawNeedle(canvas, w / 2f, cyRaw, radius, animatedPeak, true);
        }
        if (animatedValue != null) {
            drawNeedle(canvas, w / 2f, cyRaw, radius, animatedValue, false);
        }
        p.setStyle(Paint.Style.FILL);
        // The hub is a radial gradient offset up and left, with a shadow, under a 3 dp dot in the
        // text color.
        p.setShader(new RadialGradient(
            w / 2f - dp(2.0f),
            cyRaw - dp(2.0f),
            dp(10.0f),
            dark ? Color.rgb(225, 232, 239) : Color.WHITE,
            dark ? Color.rgb(52, 61, 71) : Color.rgb(75, 84, 94),
            Shader.TileMode.CLAMP
        ));
        p.setShadowLayer(dp(4.0f), 0.0f, dp(2.0f), Color.argb(150, 0, 0, 0));
        canvas.drawCircle(w / 2f, cyRaw, dp(9.0f), p);
        p.clearShadowLayer();
        p.setShader(null);
        p.setColor(text);
        canvas.drawCircle(w / 2f, cyRaw, dp(3.0f), p);
        // The readout box is at most 68% of the width and 240 dp wide, 18% of the height clamped
        // to 34 to 46 dp tall, and sits 10 dp above the bottom edge.
        float readoutWidth = Math.min(w * 0.68f, dp(240.0f));
        float readoutHeight = Math.min(dp(46.0f), Math.max(dp(34.0f), cxRaw * 0.18f));
        readoutRect.set(
            (w - readoutWidth) / 2f,
            cxRaw - dp(10.0f) - readoutHeight,
            (w + readoutWidth) / 2f,
            cxRaw - dp(10.0f)
        );
        p.setStyle(Paint.Style.FILL);
        p.setColor(dark ? Color.rgb(12, 23, 31) : Color.rgb(232, 239, 245));
        canvas.drawRoundRect(readoutRect, dp(5.0f), dp(5.0f), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.0f));
        p.setColor(dark ? Color.rgb(61, 105, 129) : Color.rgb(142, 162, 178));
        canvas.drawRoundRect(readoutRect, dp(5.0f), dp(5.0f), p);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextSize(Math.min(dp(26.0f), readoutHeight * 0.68f));
        // The muted color and the placeholder text mark the lack of a valid live reading.
        p.setColor(displayedValue == null ? muted : text);
        String readout = displayedValue != null ? formatValue(displayedValue) : placeholderText;
        float readableWidth = Math.max(dp(20.0f), readoutRect.width() - dp(10.0f));
        float measured = p.measureText(readout);
        // Text too wide for the box minus 10 dp of padding is shrunk in proportion, down to 9 dp.
        // Example: 300 px measured against 200 px available scales the size by two thirds.
        if (measured > readableWidth) {
            p.setTextSize(Math.max(dp(9.0f), p.getTextSize() * readableWidth / measured));
        }
        canvas.drawText(readout, readoutRect.centerX(), readoutRect.centerY() + (-(p.descent() + p.ascent()) / 2f), p);
        p.setStyle(Paint.Style.FILL);
        // A white-to-transparent highlight from 6 dp down to 42% of the height is laid over the
        // whole face, fainter in the dark theme.
        p.setShader(new LinearGradient(
            0.0f,
            dp(6.0f),
            0.0f,
            cxRaw * 0.42f,
            Color.argb(dark ? 32 : 90, 255, 255, 255),
            Color.TRANSPARENT,
            Shader.TileMode.CLAMP
        ));
        canvas.drawRoundRect(faceRect, dp(10.0f), dp(10.0f), p);
        // The shader must be cleared because the paint is shared, and a set shader would override
        // the colors later draws pick with setColor.
        p.setShader(null);
    }
}
