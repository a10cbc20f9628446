/*
 * Draws a bar that shrinks from full to empty as a receive or transmit window runs out. The window
 * setters and clear update kind and timing under the view's monitor and then request a frame
 * through postInvalidateOnAnimation. onDraw copies those fields under the same lock and keeps
 * requesting frames until the window ends. A transmit window blocks receive windows until
 * clear(TRANSMIT) runs.
 */
package app.belleto.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Thread-safe receive/transmit window progress indicator. */
final class WindowProgressView extends View {
    enum Kind { NONE, RECEIVE, TRANSMIT }

    private final Paint paint = new Paint();
    private Kind kind = Kind.NONE;
    private long endsAtMillis;
    private long durationMillis;
    private int trackColor = Color.argb(90, 0, 0, 0);
    private int receiveColor = Color.rgb(32, 180, 86);
    private int transmitColor = Color.rgb(220, 36, 36);

    WindowProgressView(Context context) {
        super(context);
        setMinimumHeight(10);
    }

    /**
     * The colours are not guarded by the lock, and invalidate() must run on the UI thread.
     */
    void setPalette(int track, int receive, int transmit) {
        trackColor = track;
        receiveColor = receive;
        transmitColor = transmit;
        invalidate();
    }

    void setReceiveWindow(long startedAtMillis, long durationMillis) {
        synchronized (this) {
            if (kind == Kind.TRANSMIT) return;
            setWindowLocked(Kind.RECEIVE, startedAtMillis, durationMillis);
        }
        postInvalidateOnAnimation();
    }

    void setConfirmedTransmitWindow(long startedAtMillis, long durationMillis) {
        synchronized (this) {
            setWindowLocked(Kind.TRANSMIT, startedAtMillis, durationMillis);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Clears only when the current kind matches, so a late clear for a window of another kind does
     * nothing.
     */
    void clear(Kind expected) {
        synchronized (this) {
            if (kind != expected) return;
            kind = Kind.NONE;
            endsAtMillis = 0;
            durationMillis = 0;
        }
        postInvalidateOnAnimation();
    }

    synchronized Kind kindForTest() { return kind; }

    private void setWindowLocked(Kind nextKind, long start, long duration) {
        kind = nextKind;
        // Duration is floored at 1 ms, and onDraw floors it again before dividing.
        durationMillis = Math.max(1, duration);
        endsAtMillis = start + durationMillis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Kind activeKind;
        long end;
        long duration;
        synchronized (this) {
            activeKind = kind;
            end = endsAtMillis;
            duration = durationMillis;
        }
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        paint.setColor(trackColor);
        canvas.drawRect(0, 0, width, height, paint);
        if (activeKind == Kind.NONE) return;
        // The bar width is the remaining fraction of the window. For example, a 15000 ms window
        // with 6000 ms left fills 40% of the width.
        long remaining = Math.max(0, end - System.currentTimeMillis());
        float progress = Math.max(
                0f,
                Math.min(1f, remaining / (float) Math.max(1, duration)));
        paint.setColor(activeKind == Kind.TRANSMIT ? transmitColor : receiveColor);
        canvas.drawRect(0, 0, width * progress, height, paint);
        // Frame requests stop once no time remains, and the empty track stays until a new window
        // is set.
        if (remaining > 0) postInvalidateOnAnimation();
    }
}
