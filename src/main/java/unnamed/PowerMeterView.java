package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/**
 * One bar meter of the TX meter dialog. Kind 1 shows forward power in watts against the dialog's
 * full scale; kind 2 shows SWR from 1.0 to 3.0, where the bar turns to warning at 1.5 and to danger
 * above 2.0. The window peak is drawn as a tick over the live bar. Without a live value the bar is
 * empty and the missing text is shown instead of a number.
 */
public final class PowerMeterView extends View {
    public static final int POWER = 1;
    public static final int SWR = 2;

    public final ThemeColors colors;
    public final int kind;
    public final float density;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public Double live;
    public Double peak;
    public double scale = 1.0;
    public String missingText = "";

    public PowerMeterView(Activity activity, ThemeColors colors, int kind) {
        super(activity);
        this.colors = colors;
        this.kind = kind;
        this.density = activity.getResources().getDisplayMetrics().density;
        trackPaint.setColor(colors.surfaceSunken);
        peakPaint.setColor(colors.primaryText);
        peakPaint.setStrokeWidth(2f * density);
        labelPaint.setColor(colors.secondaryText);
        labelPaint.setTextSize(12f * density);
        valuePaint.setColor(colors.primaryText);
        valuePaint.setTextSize(18f * density);
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        setMinimumHeight(Math.round(64f * density));
    }

    /**
     * live and peak may be null. scale is the full-scale power in watts; it must be positive to
     * take effect, so a bad scale keeps the previous one.
     */
    public void setReadings(Double live, Double peak, double scale, String missingText) {
        this.live = live;
        this.peak = peak;
        if (Double.isFinite(scale) && scale > 0.0) {
            this.scale = scale;
        }
        this.missingText = missingText == null ? "" : missingText;
        setContentDescription(label() + " " + valueText());
        invalidate();
    }

    public String label() {
        return kind == SWR ? "SWR" : "PWR";
    }

    public String valueText() {
        Double value = live;
        if (value == null || !Double.isFinite(value)) {
            return missingText;
        }
        return kind == SWR
                ? String.format(Locale.US, "%.2f", value)
                : String.format(Locale.US, "%.1f W", value);
    }

    /** Where a value sits on the bar, from 0 to 1. */
    public float fraction(double value) {
        double f = kind == SWR ? (value - 1.0) / 2.0 : value / scale;
        if (!Double.isFinite(f)) return 0f;
        return (float) Math.max(0.0, Math.min(1.0, f));
    }

    public int barColor(double value) {
        if (kind != SWR) return colors.accent;
        return value < 1.5 ? colors.success : value <= 2.0 ? colors.warning : colors.danger;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 6f * density;
        float width = getWidth() - 2 * pad;
        float barHeight = 10f * density;
        float labelBase = pad + labelPaint.getTextSize();
        canvas.drawText(label(), pad, labelBase, labelPaint);
        float valueBase = labelBase + valuePaint.getTextSize() + 2f * density;
        canvas.drawText(valueText(), pad, valueBase, valuePaint);
        float top = Math.min(getHeight() - pad - barHeight, valueBase + 6f * density);
        float radius = barHeight / 2f;
        bounds.set(pad, top, pad + width, top + barHeight);
        canvas.drawRoundRect(bounds, radius, radius, trackPaint);
        Double value = live;
        if (value != null && Double.isFinite(value)) {
            barPaint.setColor(barColor(value));
            bounds.set(pad, top, pad + width * fraction(value), top + barHeight);
            canvas.drawRoundRect(bounds, radius, radius, barPaint);
        }
        Double high = peak;
        if (high != null && Double.isFinite(high)) {
            float x = pad + width * fraction(high);
            canvas.drawLine(x, top - 2f * density, x, top + barHeight + 2f * density, peakPaint);
        }
    }
}
