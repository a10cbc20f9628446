package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayDeque;

/**
 * The TX indicator: a strip showing the last minute of the transmitter's timeline, idle, keyed,
 * and keyed with the radio's meter confirming the transmission. The timeline is a ValueTriple:
 * first the finished segments, oldest first, second the running segment and third the meter
 * reading that confirmed it (null when none).
 */
public final class TxStatusView extends View {
    /** How far back the strip reaches. */
    public static final long WINDOW_MS = 60_000L;
    /** Finished segments kept at most; older ones have left the strip long before. */
    public static final int MAX_SEGMENTS = 64;
    public static final int IDLE = 0;
    public static final int TRANSMIT = 1;
    public static final int RECEPTION = 2;

    /** One stretch of the timeline; end is -1 while it runs. */
    public static final class Segment {
        public final int kind;
        public final long start;
        public long end = -1L;

        public Segment(int kind, long start) {
            this.kind = kind;
            this.start = start;
        }
    }

    public final ThemeColors colors;
    public final ValueTriple timeline = new ValueTriple(new ArrayDeque<Segment>(), null, null);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public volatile boolean transmitting;

    public TxStatusView(Context context, ThemeColors colors) {
        super(context);
        this.colors = colors;
        setMinimumHeight(Math.round(6f * getResources().getDisplayMetrics().density));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Redraws; callers may be off the main thread. */
    public void refresh() {
        postInvalidate();
    }

    /** The screen was reflowed: measure again and redraw. */
    public void resetLayout() {
        requestLayout();
        postInvalidate();
    }

    public int colorOf(int kind) {
        switch (kind) {
            case TRANSMIT:
                return colors.warning;
            case RECEPTION:
                return colors.danger;
            default:
                return colors.surfaceSunken;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        long now = Clock.nowMillis();
        long from = now - WINDOW_MS;
        paint.setColor(colors.surfaceSunken);
        canvas.drawRect(0f, 0f, width, height, paint);
        synchronized (timeline) {
            for (Object item : (ArrayDeque) timeline.first) {
                drawSegment(canvas, (Segment) item, from, now, width, height);
            }
            Segment running = (Segment) timeline.second;
            if (running != null) {
                drawSegment(canvas, running, from, now, width, height);
            }
        }
        if (transmitting) {
            // A keyed transmitter also gets a bar along the bottom edge, seen even when the
            // running segment is still too short to show.
            paint.setColor(colors.warning);
            canvas.drawRect(0f, height * 0.75f, width, height, paint);
        }
    }

    private void drawSegment(Canvas canvas, Segment segment, long from, long now, int width, int height) {
        long end = segment.end < 0L ? now : segment.end;
        if (segment.kind == IDLE || end <= from) {
            return;
        }
        float left = (Math.max(segment.start, from) - from) * (float) width / WINDOW_MS;
        float right = (Math.min(end, now) - from) * (float) width / WINDOW_MS;
        if (right <= left) {
            return;
        }
        paint.setColor(colorOf(segment.kind));
        canvas.drawRect(left, 0f, right, height, paint);
    }
}
