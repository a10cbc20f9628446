/*
 * Turns audio samples into a scrolling spectrum waterfall with a touch-set transmit marker.
 * submitSamples buffers samples in a ring under lock. At most every 180 ms, and only when no
 * analysis is in flight, it copies the newest FFT_SIZE samples and queues them with the current
 * analysisToken on a single-thread executor. computeSpectrum turns a frame into dB levels at 2.5
 * Hz steps, colorizeSpectrum maps those levels to heat colours against a tracked noise floor, and
 * commitRow writes a colour row into WaterfallBuffer and the matching bitmap row. onDraw scales
 * that ring-ordered bitmap to the view in up to two pieces, then overlays the grid, the TX marker
 * and even/odd slot pills. clear bumps the token so results from older frames are dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.belleto.app.MainPanelController;
import app.belleto.app.R;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Waterfall display. All signal processing happens outside onDraw. */
public final class WaterfallView extends View {
    private static final float MIN_HZ = 200f;
    private static final float MAX_HZ = 3000f;
    /**
     * Number of rows kept in the history, which is also the bitmap height; onDraw gives each row
     * height/320 of the view.
     */
    private static final int HISTORY_ROWS = 320;
    /**
     * Must be a power of two for the in-place radix-2 FFT in computeSpectrum; at an example rate
     * of 12000 Hz, one frame spans about 1.37 s with 0.73 Hz per FFT bin.
     */
    private static final int FFT_SIZE = 16384;
    /**
     * Minimum gap between queued analyses, which caps them at about 5.5 frames a second.
     */
    private static final int ANALYSIS_HOP_MS = 180;
    // One bin every 2.5 Hz from MIN_HZ to MAX_HZ.
    public static final int BIN_COUNT = (int) Math.round((MAX_HZ - MIN_HZ) / 2.5d) + 1;

    /**
     * Guards the sample ring, the analysis flags and token, the slot parity state and the history
     * reset against concurrent callers.
     */
    public final Object lock = new Object();

    public final Paint bitmapPaint = new Paint();
    public final Paint linePaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint boldTextPaint = new Paint();
    public final Paint labelBackgroundPaint = new Paint();
    public final Rect sourceRect = new Rect();
    public final RectF destRect = new RectF();
    public final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();

    /**
     * Twice a frame long, so older samples can slide down to make room for a chunk while a full
     * frame of the newest samples still fits; valid data is sampleRing[0..sampleCount).
     */
    public final short[] sampleRing = new short[FFT_SIZE * 2];
    public int sampleCount;
    public final double[] hannWindow = new double[FFT_SIZE];
    /**
     * Scratch arrays reused by every computeSpectrum call, so each call overwrites the previous
     * result; spectrumDb is likewise returned as the same array every time.
     */
    public final double[] fftReal = new double[FFT_SIZE];
    public final double[] fftImag = new double[FFT_SIZE];
    /**
     * BIN_COUNT works out to 1121: (3000 - 200) / 2.5 gives 1120 steps, plus the 200 Hz bin.
     */
    public final double[] spectrumDb = new double[BIN_COUNT];
    public final double[] noiseEstimate = new double[BIN_COUNT];
    public final double[] noiseScratch = new double[BIN_COUNT];
    /**
     * Reused output row; colorizeSpectrum hands back a copy, so the caller's row survives the next
     * call.
     */
    public final int[] colorRow = new int[BIN_COUNT];
    public final int[] pixelRow = new int[BIN_COUNT];
    public final ReferenceListUpdater noiseTracker = new ReferenceListUpdater();
    public final WaterfallBuffer waterfallBuffer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Consumer logger;
    public final WaterfallThread analysisLoop;
    public boolean hasSamples;
    /**
     * Polarity of the last chunk; once samples exist, a change from it restarts the ring in
     * submitSamples.
     */
    public boolean lastPolarity;
    /**
     * 0 means no slot label, 1 means even and 2 means odd; updateTxSlot sets it, and the next
     * frame queued takes it and zeroes it.
     */
    public byte polarityState;
    public long lastAnalysisTime;
    /**
     * While this is true, submitSamples queues no new frame.
     */
    public boolean analyzing;
    public boolean stopped;
    public boolean disposed;
    /**
     * Long.MIN_VALUE lets updateTxSlot accept the first slot it is given.
     */
    public long lastTxSlot = Long.MIN_VALUE;
    public boolean pendingReport;
    /**
     * Incremented by clear; each frame carries the value it was taken with, and colorizeSpectrum
     * returns null for any older value.
     */
    public long analysisToken;
    /**
     * Only picks the TX label colour in drawTxMarker; txFrequencyLocked picks its text.
     */
    public boolean txLocked = true;
    public long lastRenderTime;
    public int backgroundColor = Color.rgb(2, 7, 18);
    public int gridColor = Color.rgb(255, 255, 255);
    public int textColor = Color.rgb(238, 244, 250);
    public int txColor = Color.argb(220, 255, 235, 120);

    public QueryCommand txControl;
    public int txFrequency = 1500;
    public boolean txFrequencyLocked = true;
    public FtMode mode = FtMode.FT8;

    public Bitmap bitmap;

    public WaterfallView(Context context, ActionConsumer3 logger) {
        super(context);
        this.logger = logger;
        waterfallBuffer = new WaterfallBuffer(BIN_COUNT, backgroundColor);
        setMinimumHeight(640);
        bitmapPaint.setFilterBitmap(false);
        linePaint.setColor(gridColor);
        linePaint.setStrokeWidth(2f);
        textPaint.setColor(textColor);
        // Text sizes follow both screen density and the user's font scale; for example, density 2
        // and scale 1.0 make the label 28 px.
        float scale = getResources().getDisplayMetrics().density * getResources().getConfiguration().fontScale;
        textPaint.setTextSize(14f * scale);
        textPaint.setAntiAlias(true);
        boldTextPaint.setTextSize(13f * scale);
        boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        boldTextPaint.setAntiAlias(true);
        boldTextPaint.setColor(textColor);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setColor(Color.argb(220, 2, 7, 18));
        // Hann window w[i] = 0.5 - 0.5·cos(2πi/(N-1)), zero at both ends and 1 at the centre;
        // max(1, …) avoids dividing by zero for a one-sample window.
        for (int i = 0; i < hannWindow.length; i++) {
            hannWindow[i] = 0.5d - Math.cos((double) i / Math.max(1, hannWindow.length - 1) * (2d * Math.PI)) * 0.5d;
        }
        analysisLoop = new WaterfallThread(new DeviceController(5, this));
    }

    /**
     * Adds one colour row to the history: boundary, polarity and the TX colour go to
     * WaterfallBuffer.pushRow, and only the row it wrote is uploaded to the bitmap.
     */
    public final void commitRow(int[] colors, boolean boundary, byte polarity) {
        long startMs = Clock.nowMillis();
        WaterfallBuffer buffer = waterfallBuffer;
        // The bitmap is created with the first row; the buffer is reset and uploaded whole so
        // every unused row shows the background.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(BIN_COUNT, HISTORY_ROWS, Bitmap.Config.ARGB_8888);
            buffer.reset(backgroundColor);
            bitmap.setPixels((int[]) buffer.rows, 0, BIN_COUNT, 0, 0, BIN_COUNT, HISTORY_ROWS);
        }
        if (bitmap == null) return;
        // Copies at most BIN_COUNT colours; a shorter array leaves the rest of pixelRow holding
        // values from the previous row.
        System.arraycopy(colors, 0, pixelRow, 0, Math.min(colors.length, pixelRow.length));
        int row = buffer.pushRow(pixelRow, boundary, txColor, polarity);
        // pushRow returns the ring row it wrote, and rows in buffer.rows are BIN_COUNT ints apart,
        // so the offset row * BIN_COUNT selects only that row.
        bitmap.setPixels((int[]) buffer.rows, row * BIN_COUNT, BIN_COUNT, 0, row, BIN_COUNT, 1);
        if (isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
        long now = Clock.nowMillis();
        long elapsed = Math.max(0L, now - startMs);
        // Fast commits are reported at most once a minute.
        if (elapsed < 8L && lastRenderTime > 0L && now - lastRenderTime < 60000L) return;
        // Logged when the commit took 8 ms or more, on the first commit, or when a minute has
        // passed since the last log; a 3 ms commit 20 s after the last log is not logged.
        logger.accept("WATERFALL_RENDER|commitMs=" + elapsed + "|uploadPixels=" + BIN_COUNT + "|rows=" + buffer.count
            + "|boundary=" + boundary);
        lastRenderTime = now;
    }

    public final void submitSamples(short[] samples, int offset, int count, int sampleRate, boolean polarity,
                                    boolean reset, boolean whenStopped) {
        // Bad arguments are ignored; a count running past the end of samples is trimmed later in
        // appendSamples.
        if (samples == null || offset < 0 || offset >= samples.length || count <= 0 || sampleRate <= 0) return;
        short[] frame;
        long token;
        boolean report;
        byte parity;
        synchronized (lock) {
            if (disposed || whenStopped && !stopped) return;
            boolean polarityChanged = hasSamples && lastPolarity != polarity;
            // Restarting on reset or on a polarity change keeps a frame from mixing samples of
            // both polarities.
            if (reset || polarityChanged) {
                sampleCount = 0;
            }
            hasSamples = true;
            lastPolarity = polarity;
            appendSamples(samples, offset, count);
            long now = Clock.nowMillis();
            // A frame needs FFT_SIZE samples buffered, no analysis in flight and 180 ms since the
            // last one; at 12000 Hz, gathering 16384 samples after a restart takes about 1.37 s.
            if (sampleCount >= FFT_SIZE && !analyzing && now - lastAnalysisTime >= ANALYSIS_HOP_MS) {
                frame = new short[FFT_SIZE];
                // The newest FFT_SIZE samples sit at the end of the valid part of the ring.
                System.arraycopy(sampleRing, sampleCount - FFT_SIZE, frame, 0, FFT_SIZE);
                lastAnalysisTime = now;
                analyzing = true;
                token = analysisToken;
                // The pending report and the slot parity go to this one frame and are then
                // cleared, so they mark a single row.
                report = pendingReport;
                pendingReport = false;
                parity = polarityState;
                polarityState = 0;
            } else {
                frame = null;
                token = 0L;
                report = false;
                parity = 0;
            }
        }
        if (frame == null) return;
        Throwable error;
        try {
            analysisExecutor.execute(new AnalysisRunnable(this, frame, sampleRate, polarity, token, report, parity));
            return;
        } catch (RuntimeException | LinkageError e) {
            error = e;
        }
        // If the executor refuses the job, the flag is released only when no clear happened in the
        // meantime; after a clear, analyzing may belong to a newer frame and must stay set.
        synchronized (lock) {
            if (token == analysisToken) {
                analyzing = false;
            }
        }
        reportError("analysis dispatch", error);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        WaterfallBuffer buffer = waterfallBuffer;
        int count = buffer.count;
        // With no bitmap or no rows, only the waiting text, the grid and the marker are drawn.
        if (bitmap == null || count == 0) {
            canvas.drawText(getResources().getString(R.string.waterfall_waiting), 18f, height / 2f, textPaint);
            drawFrequencyGrid(canvas, width, height);
            drawTxMarker(canvas, width, height);
            return;
        }
        // Rows are stored as a ring in the bitmap: the part from rowIndex(0) to the bitmap's end
        // is drawn first, then any wrapped rows from row 0. With 320 rows stored and rowIndex(0) =
        // 100, rows 100–319 fill the top 220 slots and rows 0–99 fill the bottom 100.
        int firstRow = buffer.rowIndex(0);
        int topSourceRows = buffer.count == 0 ? 0 : Math.min(buffer.count, HISTORY_ROWS - (buffer.count == 0 ? 0 : buffer.rowIndex(0)));
        int bottomSourceRows = count - topSourceRows;
        // Each row gets height/320 px, and a partial history sits at the bottom; height 640 with
        // 160 rows gives 2 px rows starting at y = 320.
        float rowHeight = height / (float) HISTORY_ROWS;
        float top = height - count * rowHeight;
        sourceRect.set(0, firstRow, BIN_COUNT, firstRow + topSourceRows);
        destRect.set(0, top, width, top + topSourceRows * rowHeight);
        canvas.drawBitmap(bitmap, sourceRect, destRect, bitmapPaint);
        if (bottomSourceRows > 0) {
            sourceRect.set(0, 0, BIN_COUNT, bottomSourceRows);
            destRect.set(0, destRect.bottom, width, height);
            canvas.drawBitmap(bitmap, sourceRect, destRect, bitmapPaint);
        }
        drawFrequencyGrid(canvas, width, height);
        drawTxMarker(canvas, width, height);
        // Rows flagged 1 get an E pill, and any other non-zero flag gets an O pill at the right
        // edge; a pill that would reach past the bottom is skipped.
        byte[] flags = (byte[]) buffer.flags;
        for (int row = 0; row < count; row++) {
            byte poly = flags[buffer.rowIndex(row)];
            if (poly == 0) continue;
            float y = top + row * rowHeight + 3f;
            float cy = Math.max(2f, y);
            float h = 24f;
            if (cy + h > height) continue;
            float pillW = 24f;
            RectF rect = new RectF(Math.max(width - 5f - pillW, 5f), cy, Math.max(width - 5f, pillW + 5f), cy + h);
            canvas.drawRoundRect(rect, 5f, 5f, labelBackgroundPaint);
            String char2 = poly == 1 ? "E" : "O";
            float tw = boldTextPaint.measureText(char2);
            canvas.drawText(char2, rect.centerX() - tw / 2f, cy + 19f, boldTextPaint);
        }
    }

    /**
     * Draws lines every 250 Hz at x = (hz - 200) / 2800 · width, brighter and thicker at multiples
     * of 500 Hz; 1500 Hz on a 1120 px view lands at x = 520.
     */
    public final void drawFrequencyGrid(Canvas canvas, int width, int height) {
        for (int hz = 250; hz <= MAX_HZ; hz += 250) {
            if (hz < MIN_HZ) continue;
            float x = (hz - MIN_HZ) / (MAX_HZ - MIN_HZ) * width;
            linePaint.setColor(gridColor);
            linePaint.setAlpha(hz % 500 == 0 ? 230 : 170);
            linePaint.setStrokeWidth(hz % 500 == 0 ? 1.6f : 1.1f);
            canvas.drawLine(x, 0f, x, height, linePaint);
        }
        linePaint.setAlpha(255);
        textPaint.setColor(textColor);
        canvas.drawText("200", 6f, height - 8f, textPaint);
        String maxLabel = "3000 Hz";
        canvas.drawText(maxLabel, Math.max(6f, width - 6f - textPaint.measureText(maxLabel)), height - 8f, textPaint);
    }

    /**
     * Marks the transmit band, 50 Hz wide or 90 Hz in FT4, with a red line just outside each side;
     * 1500 Hz in FT8 on a 1120 px view spans x = 520 to 540.
     */
    public final void drawTxMarker(Canvas canvas, int width, int height) {
        int widthHz = mode == FtMode.FT4 ? 90 : 50;
        float start = (txFrequency - MIN_HZ) / (MAX_HZ - MIN_HZ) * width;
        float end = (txFrequency + widthHz - MIN_HZ) / (MAX_HZ - MIN_HZ) * width;
        float left = Math.max(0f, Math.min(width, start));
        // Both edges are clamped to the view and kept at least 2 px apart so the band stays
        // visible.
        float right = Math.max(left + 2f, Math.min(width, end));
        float lineW = Math.max(4f, 4f * getResources().getDisplayMetrics().density);

        int red = Color.rgb(255, 45, 45);
        linePaint.setColor(red);
        linePaint.setAlpha(255);
        linePaint.setStrokeWidth(lineW);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(left - lineW / 2f, 0f, left - lineW / 2f, height, linePaint);
        canvas.drawLine(right + lineW / 2f, 0f, right + lineW / 2f, height, linePaint);
        linePaint.setAlpha(255);

        String label = "TX " + txFrequency + " Hz" + (txFrequencyLocked ? " \u00b7 LOCKED" : " \u00b7 FOLLOWS TARGET");
        int labelColor = txLocked ? Color.rgb(170, 255, 198) : Color.rgb(0, 96, 48);
        textPaint.setColor(labelColor);
        canvas.drawText(label, Math.max(6f, Math.min(width - textPaint.measureText(label) - 6f, left + 7f)), 22f, textPaint);
        textPaint.setColor(textColor);
    }

    /**
     * Returning true for every event keeps the gesture coming to this view through ACTION_UP.
     */
    @Override public final boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            int width = getWidth();
            // Maps x to 200–3000 Hz and rounds to the nearest 5 Hz. For example, x = 999 on a 1000
            // px view gives 2997.2 Hz and then 2995, which setTxFrequency caps at 2950 in FT8.
            int freq = width <= 0 ? 1500 : Math.max((int) MIN_HZ, Math.min((int) MAX_HZ,
                (int) Math.round(((int) Math.round(MIN_HZ + Math.max(0d, Math.min(1d, (x / Math.max(1d, width)))) * (MAX_HZ - MIN_HZ))) / 5f) * 5));
            setTxFrequency(freq);
            // The panel gets txFrequency after setTxFrequency has clamped it, not the raw tapped
            // value.
            if (txControl != null) {
                ((MainPanelController) ((ReceiveHostAdapter) txControl.target).activity.components.panel).setTxOffset(txFrequency);
            }
            super.performClick();
        }
        return true;
    }

    @Override public final boolean performClick() {
        super.performClick();
        return true;
    }

    public final void setTxFrequency(int freq) {
        int widthHz = mode == FtMode.FT4 ? 90 : 50;
        // The upper limit keeps the whole band below 3000 Hz: 2950, or 2910 in FT4.
        freq = Math.max((int) MIN_HZ, Math.min((int) (MAX_HZ - widthHz), freq));
        if (txFrequency == freq) return;
        txFrequency = freq;
        invalidate();
    }

    /**
     * Wipes the history: the token bump drops any frame still being analysed, the sample ring
     * starts over, and the rows and the bitmap go back to the background colour.
     */
    public final void clear() {
        synchronized (lock) {
            analysisToken += 1L;
            // An analysis in flight ends with the old token and no longer clears its flag.
            analyzing = false;
            sampleCount = 0;
            hasSamples = false;
            lastAnalysisTime = 0L;
            // Resetting lastTxSlot lets updateTxSlot accept the next slot again, even if it
            // repeats an earlier one.
            lastTxSlot = Long.MIN_VALUE;
            waterfallBuffer.reset(backgroundColor);
            if (bitmap != null) bitmap.eraseColor(backgroundColor);
        }
        invalidate();
    }

    /**
     * Logging failures are swallowed, so reporting an error never throws.
     */
    public final void reportError(String prefix, Throwable e) {
        try {
            logger.accept("Waterfall " + prefix + " unavailable: " + e);
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Only called from submitSamples, inside lock. A chunk as long as the ring replaces its
     * contents with the chunk's last 32768 samples; otherwise the oldest samples are shifted out
     * to make room. With 30000 stored and 5000 incoming, 2232 are dropped and the ring ends full
     * at 32768.
     */
    public final void appendSamples(short[] samples, int offset, int count) {
        int n = Math.min(count, samples.length - offset);
        int ringCapacity = sampleRing.length;
        int start = 0;
        if (n >= ringCapacity) {
            start = n - ringCapacity;
            n = ringCapacity;
            sampleCount = 0;
        }
        int drop = Math.max(0, sampleCount + n - sampleRing.length);
        if (drop > 0) {
            System.arraycopy(sampleRing, drop, sampleRing, 0, sampleCount - drop);
            sampleCount -= drop;
        }
        System.arraycopy(samples, offset + start, sampleRing, sampleCount, n);
        sampleCount += n;
    }

    public final double[] computeSpectrum(short[] samples, int rate) {
        double[] re = fftReal;
        double[] im = fftImag;
        Arrays.fill(im, 0d);
        // Scales 16-bit samples to [-1, 1) and applies the Hann window; samples must hold at least
        // FFT_SIZE values.
        for (int i = 0; i < FFT_SIZE; i++) re[i] = (samples[i] / 32768d) * hannWindow[i];

        int n = re.length;
        // Bit-reversal reordering lets the butterflies below work in place.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double temp = re[i]; re[i] = re[j]; re[j] = temp;
                temp = im[i]; im[i] = im[j]; im[j] = temp;
            }
        }
        // Iterative radix-2 butterflies; the twiddle factor advances by one complex multiplication
        // per step instead of a cos/sin call.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2d * Math.PI / len;
            double stepRe = Math.cos(angle), stepIm = Math.sin(angle);
            for (int start = 0; start < n; start += len) {
                double rePart = 1d, imPart = 0d;
                for (int k = 0; k < len / 2; k++) {
                    int a = start + k, b = a + len / 2;
                    double br = re[b] * rePart - im[b] * imPart, bi = re[b] * imPart + im[b] * rePart;
                    re[b] = re[a] - br; im[b] = im[a] - bi;
                    re[a] += br; im[a] += bi;
                    double nextRe = rePart * stepRe - imPart * stepIm;
                    imPart = rePart * stepIm + imPart * stepRe;
                    rePart = nextRe;
                }
            }
        }
        // Each display bin i, at 200 + 2.5·i Hz, reads the nearest FFT bin, kept away from DC and
        // Nyquist; at 12000 Hz, 1500 Hz maps to bin 2048. Magnitudes are floored at 1e-7, or -140
        // dB, so log10 never sees zero.
        double hzPerBin = rate / (double) FFT_SIZE;
        for (int i = 0; i < BIN_COUNT; i++) {
            int bin = Math.max(1, Math.min(FFT_SIZE / 2 - 1, (int) Math.round((i * 2.5d + MIN_HZ) / hzPerBin)));
            spectrumDb[i] = 20d * Math.log10(Math.max(Math.hypot(re[bin], im[bin]), 1e-7d));
        }
        return spectrumDb;
    }

    /**
     * Only a slot newer than the last one accepted counts. It arms the next frame's report and
     * records the parity of slot / slotMs, rounded down even for negative values; a null mode is
     * treated as FT8.
     */
    public final void updateTxSlot(long slot, FtMode mode) {
        synchronized (lock) {
            if (slot <= lastTxSlot) return;
            lastTxSlot = slot;
            pendingReport = true;
            if (mode == null) mode = FtMode.FT8;
            OperatorId parity = BelletoUtils.parityOf(Math.floorDiv(slot, mode.slotMs));
            polarityState = parity == OperatorId.EVEN ? (byte) 1 : (byte) 2;
        }
    }

    public final int[] colorizeSpectrum(double[] spectrum, boolean restart, long token) {
        double[] noiseValues;
        synchronized (lock) {
            // A stale token means a clear happened after the frame was taken, so its row is
            // dropped.
            if (disposed || token != analysisToken) return null;
            noiseTracker.applyWaterfall(spectrum, restart, noiseEstimate, noiseScratch);
            noiseValues = noiseEstimate;
            // The reference is a percentile of the noise estimate lowered by 1.5 dB, and never
            // below 0.
            double noiseRef = Math.max(0d, ReferenceListUpdater.percentile(noiseValues, noiseScratch) - 1.5d);
            // For each bin, the level read from noiseEstimate above the reference, minus 1.5 dB,
            // is scaled over a 28 dB span and raised to 0.58 to lift weak signals; 20 dB above
            // gives 0.661, then about 0.79, which heat turns into r 255, g 182, b 0.
            for (int i = 0; i < spectrum.length; i++) {
                double signal = Math.max(0d, noiseValues[i] - noiseRef);
                double normalized = Math.max(0d, Math.min(1d, (signal - 1.5d) / 28d));
                normalized = Math.max(0d, Math.min(1d, Math.pow(normalized, 0.58d)));
                colorRow[i] = heat(normalized);
            }
            return Arrays.copyOf(colorRow, colorRow.length);
        }
    }

    /**
     * Piecewise-linear colour ramp over five segments, from dark blue through cyan, green and
     * yellow to red, with the colour rising as value approaches 1.
     */
    private static int heat(double value) {
        int r, g, b;
        if (value < 0.18d) {
            double x = value / 0.18d;
            r = 0; g = (int) ((0.02d + x * 0.10d) * 255d); b = (int) ((0.10d + x * 0.38d) * 255d);
        } else if (value < 0.46d) {
            double x = (value - 0.18d) / 0.28d;
            r = (int) (x * 0.10d * 255d); g = (int) ((0.12d + x * 0.70d) * 255d); b = (int) ((0.48d + x * 0.38d) * 255d);
        } else if (value < 0.72d) {
            double x = (value - 0.46d) / 0.26d;
            r = (int) ((0.10d + x * 0.90d) * 255d); g = (int) ((0.82d + x * 0.12d) * 255d); b = (int) ((0.86d - x * 0.78d) * 255d);
        } else if (value < 0.90d) {
            double x = (value - 0.72d) / 0.18d;
            r = 255; g = (int) ((0.94d - x * 0.60d) * 255d); b = 0;
        } else {
            double x = (value - 0.90d) / 0.10d;
            r = 255; g = (int) ((0.34d - x * 0.34d) * 255d); b = 0;
        }
        return ColorMath.rgb(r, g, b);
    }
}
