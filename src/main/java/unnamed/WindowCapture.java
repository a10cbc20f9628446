package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The receive-window indicator: a bar that fills while the current RX window is captured. The
 * receive loop marks each window (state 2, with its wall-clock end and length) under this view's
 * lock; state 3 holds the indicator, and new windows leave it as it is.
 */
public final class WindowCapture extends View {
    /** 1 idle, 2 a window is being captured, 3 held. */
    public int state = 1;
    /** Wall-clock end of the window being captured. */
    public long endTime;
    /** Length of that window in ms, at least 1. */
    public long duration;
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();

    public WindowCapture(Context context, ThemeColors colors) {
        super(context);
        trackPaint.setColor(colors.surfaceSunken);
        fillPaint.setColor(colors.green);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0f, 0f, width, height, trackPaint);
        int current;
        long end;
        long length;
        synchronized (this) {
            current = state;
            end = endTime;
            length = duration;
        }
        if (current != 2 || length <= 0L) {
            return;
        }
        long now = Clock.wallClock.getAsLong();
        // The filled share is the part of the window already captured, 0 to 1.
        float fraction = Math.max(0f, Math.min(1f, (now - (end - length)) / (float) length));
        canvas.drawRect(0f, 0f, width * fraction, height, fillPaint);
        if (now < end) {
            postInvalidateOnAnimation();
        } else {
            synchronized (this) {
                // A window marked meanwhile keeps its state.
                if (state == 2 && endTime == end) {
                    state = 1;
                }
            }
            invalidate();
        }
    }
}
