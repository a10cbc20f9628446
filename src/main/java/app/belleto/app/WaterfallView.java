/*
 * Renders a scrolling spectrogram of 200–3000 Hz audio. Received samples and transmit samples fed
 * back by a queue go into a rolling buffer of up to 32768 samples, and at most every 180 ms its
 * newest 16384 are copied out under the lock and handed to a single analysis thread. That thread
 * windows and transforms them, reads one FFT bin per 2.5 Hz display bin in dB, turns these into
 * colours against the noise floor model, and posts the row to the main thread. The main thread
 * appends the row to the circular row buffer and uploads that one line into a 1121×320 bitmap. A
 * pending flag holds back new snapshots while one is being analysed, and a generation counter
 * discards rows analysed before a reset or restore. Drawing stacks the ring buffer's segments in
 * time order, then adds a frequency grid and the transmit offset band, which taps and setters
 * move.
 */
package app.belleto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/** Scrolling audio spectrum view for received and transmitted audio. */
final class WaterfallView extends View {
    /**
     * Called after a tap with the offset as stored, already snapped to 5 Hz and clamped by
     * setTxOffsetHz.
     */
    interface OnTxOffsetSelectedListener {
        void onTxOffsetSelected(int txOffsetHz);
    }

    private static final int MIN_FREQ_HZ = 200;
    private static final int MAX_FREQ_HZ = 3000;
    /**
     * Must be a power of two for fft (16384 = 2^14); at a 12000 Hz rate one transform spans about
     * 1.37 s at about 0.73 Hz per FFT bin.
     */
    private static final int FFT_SIZE = 16384;
    private static final double BIN_HZ = 2.5;
    /**
     * The 2800 Hz span divided by 2.5 gives 1120 steps, plus one because both ends are included:
     * 1121 bins, which is also the bitmap width in pixels.
     */
    private static final int BIN_COUNT = (int) Math.round((MAX_FREQ_HZ - MIN_FREQ_HZ) / BIN_HZ) + 1;
    private static final int MAX_ROWS = 320;
    private static final int ROW_PIXEL_HEIGHT = 2;

    /**
     * Minimum time between snapshots, so 320 rows hold at least 320 × 0.18 = 57.6 s of history.
     */
    private static final long UPDATE_INTERVAL_MS = 180L;
    private static final long RENDER_HEARTBEAT_MS = 60_000L;

    private final Consumer<String> diagnostic;
    /**
     * Guards the rolling buffer, analysis flags, generation, row buffer and noise model, which the
     * audio caller, the analysis thread and the main thread all touch.
     */
    private final Object lock = new Object();
    private final Paint bitmapPaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint txOverlayPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Rect bitmapSource = new Rect();
    private final RectF bitmapDestination = new RectF();
    /**
     * One thread, so the FFT scratch arrays and the returned bin and colour arrays are used by one
     * analysis at a time.
     */
    private final ExecutorService analysisExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Twice FFT_SIZE, so appended blocks shift existing samples only when the buffer is full; the
     * newest FFT_SIZE samples form the analysis window.
     */
    private final short[] rollingSamples = new short[FFT_SIZE * 2];
    private final double[] hannWindow = new double[FFT_SIZE];
    private final double[] fftReal = new double[FFT_SIZE];
    private final double[] fftImaginary = new double[FFT_SIZE];
    /**
     * Returned by fftSpectrumBins itself rather than copied, so its contents change with the next
     * analysis.
     */
    private final double[] spectrumBins = new double[BIN_COUNT];
    private final double[] contrastBins = new double[BIN_COUNT];
    private final double[] percentileScratch = new double[BIN_COUNT];
    private final int[] analysisColors = new int[BIN_COUNT];
    /**
     * Main-thread copy of a finished row handed to the row buffer.
     */
    private final int[] latestRow = new int[BIN_COUNT];
    private final WaterfallRowBuffer rowBuffer;
    private final WaterfallNoiseFloor noiseModel = new WaterfallNoiseFloor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PcmTapQueue txPcmQueue;

    private Bitmap bitmap;
    private boolean closed;
    /**
     * Set when a snapshot is taken and cleared by finishAnalysis, reset, restore or close; while
     * set, appendSamples takes no new snapshot.
     */
    private boolean analysisPending;
    /**
     * Incremented by reset and restore; each analysis carries the value from its snapshot and its
     * row is dropped once they differ.
     */
    private int analysisGeneration;
    /**
     * Set by markUtcWindowBoundary and moved onto the next snapshot, so the boundary colour lands
     * on the first row analysed after the window starts.
     */
    private boolean nextRowStartsWindow;
    private long lastMarkedUtcWindowMillis = Long.MIN_VALUE;
    private boolean txSegmentActive;
    /**
     * Together with rollingSourceKnown, records whether the buffered samples are RX or TX, so a
     * switch can discard them.
     */
    private boolean rollingSourceIsReceive;
    private boolean rollingSourceKnown;
    /**
     * Number of valid samples at the start of rollingSamples, from 0 to 32768.
     */
    private int rollingSampleCount;
    private long lastUpdateMillis;
    /**
     * Zero until the first report, which forces the first committed row to be reported.
     */
    private long lastRenderReportMillis;

    private boolean nightMode = true;
    private int backgroundColor = Color.rgb(2, 7, 18);
    private int gridColor = Color.rgb(255, 255, 255);
    private int textColor = Color.rgb(238, 244, 250);
    private int windowBoundaryColor = Color.argb(220, 255, 235, 120);
    private int txOffsetColor = Color.argb(128, 41, 214, 105);
    /**
     * Low edge of the TX band in hertz; the band extends upward by the mode's occupied bandwidth.
     */
    private int txOffsetHz = 1500;
    private boolean txOffsetLocked = true;
    private DigitalMode digitalMode = DigitalMode.FT8;
    private OnTxOffsetSelectedListener txOffsetSelectedListener;

    WaterfallView(Context context) {
        this(context, null);
    }

    WaterfallView(Context context, Consumer<String> diagnostic) {
        super(context);
        // A null consumer becomes a no-op so diagnostic calls need no null check.
        this.diagnostic = diagnostic == null ? message -> {} : diagnostic;
        rowBuffer = new WaterfallRowBuffer(BIN_COUNT, MAX_ROWS, backgroundColor);
        setMinimumHeight(preferredHeightPixels());
        // Nearest-neighbour scaling keeps bin edges sharp when the 1121-pixel rows are stretched
        // to the view width.
        bitmapPaint.setFilterBitmap(false);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(2f);
        txOverlayPaint.setStyle(Paint.Style.FILL);
        txOverlayPaint.setColor(txOffsetColor);
        textPaint.setColor(textColor);
        textPaint.setTextSize(20f);
        textPaint.setAntiAlias(true);
        // Symmetric Hann window, 0 at both ends and 1 in the middle; Math.max avoids dividing by
        // zero for a length of 1.
        for (int i = 0; i < hannWindow.length; i++) {
            double position = i / (double) Math.max(1, hannWindow.length - 1);
            hannWindow[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * position);
        }
        // Transmit audio passes through this queue and comes back through consumeTxSamples.
        txPcmQueue = new PcmTapQueue("BelleTo TX waterfall", this::consumeTxSamples);
    }

    static int preferredHeightPixels() {
        return MAX_ROWS * ROW_PIXEL_HEIGHT;
    }

    /**
     * Only paints and stored colours change; pixels already in the bitmap keep their colours,
     * while new rows and later resets use the new ones.
     */
    void setNightMode(boolean enabled) {
        nightMode = enabled;
        if (enabled) {
            backgroundColor = Color.rgb(2, 7, 18);
            gridColor = Color.rgb(255, 255, 255);
            textColor = Color.rgb(238, 244, 250);
            windowBoundaryColor = Color.argb(220, 255, 235, 120);
            txOffsetColor = Color.argb(128, 41, 214, 105);
        } else {
            backgroundColor = Color.rgb(236, 242, 249);
            gridColor = Color.rgb(255, 255, 255);
            textColor = Color.rgb(8, 20, 34);
            windowBoundaryColor = Color.argb(230, 80, 35, 0);
            txOffsetColor = Color.argb(128, 0, 136, 72);
        }
        gridPaint.setColor(gridColor);
        txOverlayPaint.setColor(txOffsetColor);
        textPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Clamps to 200–3000 Hz, then lowers the offset so the whole band fits: FT8's 50 Hz caps it at
     * 2950 and FT4's 90 Hz at 2910, so 2990 becomes 2950 in FT8. The listener is not called here.
     */
    void setTxOffsetHz(int frequencyHz) {
        int clamped = clampFrequency(frequencyHz);
        clamped = Math.min(clamped, MAX_FREQ_HZ - txOccupiedBandwidthHz());
        if (txOffsetHz == clamped) {
            return;
        }
        txOffsetHz = clamped;
        invalidate();
    }

    int txOffsetHz() {
        return txOffsetHz;
    }

    void setTxOffsetLocked(boolean locked) {
        if (txOffsetLocked == locked) {
            return;
        }
        txOffsetLocked = locked;
        invalidate();
    }

    boolean txOffsetLocked() {
        return txOffsetLocked;
    }

    void setDigitalMode(DigitalMode mode) {
        DigitalMode selected = mode == null ? DigitalMode.FT8 : mode;
        if (digitalMode == selected) {
            return;
        }
        digitalMode = selected;
        invalidate();
    }

    void setOnTxOffsetSelectedListener(OnTxOffsetSelectedListener listener) {
        txOffsetSelectedListener = listener;
    }

    /**
     * Accepts only a strictly later window start, so a second call with the same value returns
     * false and no second row is marked.
     */
    boolean markUtcWindowBoundary(long utcWindowStartMillis) {
        synchronized (lock) {
            if (utcWindowStartMillis <= lastMarkedUtcWindowMillis) {
                return false;
            }
            lastMarkedUtcWindowMillis = utcWindowStartMillis;
            nextRowStartsWindow = true;
            return true;
        }
    }

    /**
     * The flag is set before the queue starts its segment, so blocks it delivers with segmentStart
     * pass the active-segment check.
     */
    void beginTxSegment() {
        synchronized (lock) {
            txSegmentActive = true;
        }
        txPcmQueue.beginSegment();
    }

    /**
     * Blocks the queue delivers after this are dropped by the active-segment check in
     * appendSamples.
     */
    void endTxSegment() {
        synchronized (lock) {
            txSegmentActive = false;
        }
    }

    void offerTxSamples(short[] samples, int offset, int count, int sampleRate) {
        txPcmQueue.offer(samples, offset, count, sampleRate);
    }

    void appendSamples(short[] samples, int count, int sampleRate) {
        appendSamples(samples, 0, count, sampleRate);
    }

    /**
     * Public entry points treat the samples as received audio that continues the current rolling
     * buffer.
     */
    void appendSamples(short[] samples, int offset, int count, int sampleRate) {
        appendSamples(samples, offset, count, sampleRate, true, false);
    }

    /**
     * Queue callback: transmit audio, restarting the rolling buffer at a segment start, accepted
     * only while a segment is active.
     */
    private void consumeTxSamples(
            short[] samples,
            int offset,
            int count,
            int sampleRate,
            boolean segmentStart
    ) {
        appendSamples(samples, offset, count, sampleRate, false, segmentStart, true);
    }

    private void appendSamples(
            short[] samples,
            int offset,
            int count,
            int sampleRate,
            boolean isReceive,
            boolean segmentStart
    ) {
        appendSamples(samples, offset, count, sampleRate, isReceive, segmentStart, false);
    }

    private void appendSamples(
            short[] samples,
            int offset,
            int count,
            int sampleRate,
            boolean isReceive,
            boolean segmentStart,
            boolean requireActiveTxSegment
    ) {
        // Invalid input is ignored; a count past the end of the array is trimmed later by
        // appendRollingSamples.
        if (samples == null || offset < 0 || offset >= samples.length || count <= 0 || sampleRate <= 0) {
            return;
        }
        short[] snapshot = null;
        boolean boundaryBeforeRow = false;
        int snapshotGeneration = 0;
        synchronized (lock) {
            // && binds tighter than ||: closing stops all input, while queued TX blocks also need
            // an active segment.
            if (closed || requireActiveTxSegment && !txSegmentActive) {
                return;
            }
            boolean sourceChanged = rollingSourceKnown && rollingSourceIsReceive != isReceive;
            if (segmentStart || sourceChanged) {
                // TX and RX should not become one waterfall row simply because
                // their samples land in the same cadence interval.
                rollingSampleCount = 0;
            }
            rollingSourceKnown = true;
            rollingSourceIsReceive = isReceive;
            appendRollingSamples(samples, offset, count);
            long now = SystemClock.elapsedRealtime();
            // A snapshot needs a full window, no analysis pending and 180 ms since the last one;
            // after a reset or source switch the first row waits for 16384 new samples, about 1.37
            // s at 12000 Hz.
            if (rollingSampleCount >= FFT_SIZE
                    && !analysisPending
                    && now - lastUpdateMillis >= UPDATE_INTERVAL_MS) {
                // Copied under the lock so later appends can shift rollingSamples while the
                // analysis thread reads this copy.
                snapshot = new short[FFT_SIZE];
                System.arraycopy(
                        rollingSamples,
                        rollingSampleCount - FFT_SIZE,
                        snapshot,
                        0,
                        FFT_SIZE
                );
                lastUpdateMillis = now;
                analysisPending = true;
                snapshotGeneration = analysisGeneration;
                boundaryBeforeRow = nextRowStartsWindow;
                // Cleared so only this row carries the boundary.
                nextRowStartsWindow = false;
            }
        }
        if (snapshot == null) {
            return;
        }
        short[] analysisSamples = snapshot;
        boolean windowStart = boundaryBeforeRow;
        final boolean receiveAudio = isReceive;
        final int generation = snapshotGeneration;
        try {
            analysisExecutor.execute(() -> {
                try {
                    double[] dbBins = fftSpectrumBins(analysisSamples, sampleRate);
                    int[] colors = normalizedColors(dbBins, receiveAudio);
                    // Every path out of this task must clear analysisPending (finally on the main
                    // thread, failed post, exception, rejection) unless a reset or restore has
                    // since cleared it, or no further rows are ever analysed.
                    boolean posted = mainHandler.post(() -> {
                        try {
                            synchronized (lock) {
                                // A reset, restore or close since the snapshot makes this row
                                // stale; it is skipped, and finishAnalysis then leaves a newer
                                // generation's flag alone.
                                if (closed || generation != analysisGeneration) {
                                    return;
                                }
                            }
                            addBitmapRow(colors, windowStart);
                        } finally {
                            finishAnalysis(generation);
                        }
                    });
                    // post returns false when the main looper is quitting, and the runnable will
                    // never run to clear the flag.
                    if (!posted) {
                        finishAnalysis(generation);
                    }
                } catch (RuntimeException ex) {
                    finishAnalysis(generation);
                }
            });
        } catch (RejectedExecutionException ex) {
            finishAnalysis(generation);
        }
    }

    /**
     * The generation check keeps a stale analysis from clearing the pending flag of a newer one.
     */
    private void finishAnalysis(int generation) {
        synchronized (lock) {
            if (generation == analysisGeneration) {
                analysisPending = false;
            }
        }
    }

    /**
     * Repeated calls return early. Removing all handler messages drops rows already posted, and
     * shutdownNow interrupts a running analysis.
     */
    void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            txSegmentActive = false;
            analysisPending = false;
        }
        mainHandler.removeCallbacksAndMessages(null);
        txPcmQueue.close();
        analysisExecutor.shutdownNow();
    }

    long droppedTxVisualizationBlocks() {
        return txPcmQueue.droppedCount();
    }

    /**
     * Bumping the generation discards in-flight rows; the bitmap is dropped and recreated by
     * ensureBitmap when the next row arrives.
     */
    void reset() {
        synchronized (lock) {
            rollingSampleCount = 0;
            noiseModel.reset();
            analysisPending = false;
            analysisGeneration++;
            nextRowStartsWindow = false;
            lastMarkedUtcWindowMillis = Long.MIN_VALUE;
            rollingSourceKnown = false;
            rowBuffer.reset(backgroundColor);
        }
        bitmap = null;
        invalidate();
    }

    /**
     * Captures the waterfall rows in chronological order together with the
     * noise floor model.
     */
    Snapshot snapshot() {
        // Taken under the lock so the rows, row count and noise floor belong to the same moment.
        synchronized (lock) {
            return new Snapshot(
                    rowBuffer.chronologicalSnapshot(backgroundColor),
                    noiseModel.snapshot(),
                    rowBuffer.size()
            );
        }
    }

    void restore(Snapshot snapshot) {
        // Only a pixel array of exactly 1121 × 320 = 358720 ints is accepted; anything else leaves
        // the view unchanged.
        if (snapshot == null || snapshot.pixels == null
                || snapshot.pixels.length != BIN_COUNT * MAX_ROWS) {
            return;
        }
        synchronized (lock) {
            rowBuffer.restoreChronological(
                    snapshot.pixels,
                    snapshot.renderedRows,
                    backgroundColor
            );
            noiseModel.restore(snapshot.noiseFloor);
            analysisPending = false;
            analysisGeneration++;
            nextRowStartsWindow = false;
            lastMarkedUtcWindowMillis = Long.MIN_VALUE;
            rollingSourceKnown = false;
        }
        // Rebuilt here rather than on the next row so restored history shows at once.
        bitmap = Bitmap.createBitmap(BIN_COUNT, MAX_ROWS, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rowBuffer.pixels(), 0, BIN_COUNT, 0, 0, BIN_COUNT, MAX_ROWS);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painted first so the area above a partly filled buffer shows the background.
        canvas.drawColor(backgroundColor);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        int renderedRows = rowBuffer.size();
        // Placeholder until a row is committed; grid and TX band are still drawn so an offset can
        // be picked before audio arrives.
        if (bitmap == null || renderedRows == 0) {
            canvas.drawText("Waterfall waiting for RX audio", 18, height / 2f, textPaint);
            drawGrid(canvas, width, 0, height);
            drawTxOffset(canvas, width, 0, height);
            return;
        }

        int contentHeight = height;
        int top = 0;
        drawCircularBitmap(canvas, width, top, top + contentHeight, renderedRows);
        drawGrid(canvas, width, top, top + contentHeight);
        drawTxOffset(canvas, width, top, top + contentHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int hz = frequencyAtX(event.getX(), getWidth());
            setTxOffsetHz(hz);
            if (txOffsetSelectedListener != null) {
                txOffsetSelectedListener.onTxOffsetSelected(txOffsetHz);
            }
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Runs on the main thread from the posted analysis result.
     */
    private void addBitmapRow(int[] colors, boolean startsWindow) {
        long renderStarted = SystemClock.elapsedRealtime();
        ensureBitmap();
        if (bitmap == null) {
            return;
        }
        System.arraycopy(colors, 0, latestRow, 0, Math.min(colors.length, latestRow.length));
        // append returns the physical row written, so only that row's 1121 pixels are uploaded
        // instead of all 358720.
        int row = rowBuffer.append(latestRow, startsWindow, windowBoundaryColor);
        int offset = row * BIN_COUNT;
        bitmap.setPixels(
                rowBuffer.pixels(),
                offset,
                BIN_COUNT,
                0,
                row,
                BIN_COUNT,
                1
        );
        if (isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
        long renderFinished = SystemClock.elapsedRealtime();
        long commitMillis = Math.max(0, renderFinished - renderStarted);
        // Reported when a commit takes 8 ms or more, for the first row, or once 60 s have passed
        // since the last report.
        if (commitMillis >= 8
                || lastRenderReportMillis <= 0
                || renderFinished - lastRenderReportMillis >= RENDER_HEARTBEAT_MS) {
            diagnostic.accept("WATERFALL_RENDER"
                    + "|commitMs=" + commitMillis
                    + "|uploadPixels=" + BIN_COUNT
                    + "|rows=" + rowBuffer.size()
                    + "|boundary=" + startsWindow);
            lastRenderReportMillis = renderFinished;
        }
    }

    /**
     * Created lazily; the row buffer is reset with it so bitmap and buffer start from the same
     * background.
     */
    private void ensureBitmap() {
        if (bitmap != null) {
            return;
        }
        bitmap = Bitmap.createBitmap(BIN_COUNT, MAX_ROWS, Bitmap.Config.ARGB_8888);
        rowBuffer.reset(backgroundColor);
        bitmap.setPixels(rowBuffer.pixels(), 0, BIN_COUNT, 0, 0, BIN_COUNT, MAX_ROWS);
    }

    /**
     * The segment starting at firstPhysicalRow is drawn first and the wrapped rows from physical
     * row 0 directly below it, giving two drawBitmap calls once the ring has wrapped.
     */
    private void drawCircularBitmap(
            Canvas canvas,
            int width,
            int top,
            int bottom,
            int renderedRows
    ) {
        int start = rowBuffer.firstPhysicalRow();
        int firstRows = rowBuffer.firstSegmentRows();
        int trailingRows = renderedRows - firstRows;
        // Row height depends on MAX_ROWS, not on the rows filled: in a 640 px view each row is 2
        // px, and 100 rows start at y = 440, so history grows upward from the bottom.
        float rowHeight = (bottom - top) / (float) MAX_ROWS;
        float destinationTop = bottom - renderedRows * rowHeight;
        bitmapSource.set(0, start, BIN_COUNT, start + firstRows);
        bitmapDestination.set(
                0f,
                destinationTop,
                width,
                destinationTop + firstRows * rowHeight
        );
        canvas.drawBitmap(bitmap, bitmapSource, bitmapDestination, bitmapPaint);
        if (trailingRows > 0) {
            float wrappedTop = destinationTop + firstRows * rowHeight;
            bitmapSource.set(0, 0, BIN_COUNT, trailingRows);
            bitmapDestination.set(0f, wrappedTop, width, bottom);
            canvas.drawBitmap(bitmap, bitmapSource, bitmapDestination, bitmapPaint);
        }
    }

    /**
     * Lines every 250 Hz from 250 to 3000 Hz, with multiples of 500 brighter and thicker; for
     * example 1000 Hz on a 1120 px view lies at x = 800/2800 × 1120 = 320.
     */
    private void drawGrid(Canvas canvas, int width, int top, int bottom) {
        int span = MAX_FREQ_HZ - MIN_FREQ_HZ;
        for (int freq = 250; freq <= MAX_FREQ_HZ; freq += 250) {
            if (freq < MIN_FREQ_HZ) {
                continue;
            }
            float x = (freq - MIN_FREQ_HZ) / (float) span * width;
            // Colour and width are set per line because drawTxOffset leaves gridPaint green.
            gridPaint.setColor(gridColor);
            gridPaint.setAlpha(freq % 500 == 0 ? 230 : 170);
            gridPaint.setStrokeWidth(freq % 500 == 0 ? 1.6f : 1.1f);
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }
        gridPaint.setAlpha(255);
        textPaint.setColor(textColor);
        canvas.drawText("200", 6, bottom - 8f, textPaint);
        canvas.drawText("3000 Hz", width - 84f, bottom - 8f, textPaint);
    }

    /**
     * The band covers offset to offset plus bandwidth and is at least 2 px wide even at an edge.
     */
    private void drawTxOffset(Canvas canvas, int width, int top, int bottom) {
        float left = xForFrequency(txOffsetHz, width);
        float right = xForFrequency(txOffsetHz + txOccupiedBandwidthHz(), width);
        left = Math.max(0f, Math.min(width, left));
        right = Math.max(left + 2f, Math.min(width, right));
        canvas.drawRect(left, top, right, bottom, txOverlayPaint);
        gridPaint.setColor(Color.argb(nightMode ? 190 : 170, 41, 214, 105));
        gridPaint.setStrokeWidth(1.4f);
        canvas.drawLine(left, top, left, bottom, gridPaint);
        canvas.drawLine(right, top, right, bottom, gridPaint);
        gridPaint.setAlpha(255);

        String label = "TX " + txOffsetHz + " Hz" + (txOffsetLocked ? " · LOCKED" : " · FOLLOWS TARGET");
        textPaint.setColor(nightMode ? Color.rgb(170, 255, 198) : Color.rgb(0, 96, 48));
        // Placed 7 px right of the band, kept 6 px inside both edges; for a label wider than the
        // view the left margin wins.
        float labelX = Math.max(6f, Math.min(width - textPaint.measureText(label) - 6f, left + 7f));
        canvas.drawText(label, labelX, top + 22f, textPaint);
        // Restored because drawGrid and the placeholder text share textPaint.
        textPaint.setColor(textColor);
    }

    private int txOccupiedBandwidthHz() {
        // Approximate occupied bandwidth of the transmitted signal per mode.
        return digitalMode == DigitalMode.FT4 ? 90 : 50;
    }

    private static float xForFrequency(int frequencyHz, int width) {
        return (frequencyHz - MIN_FREQ_HZ) / (float) (MAX_FREQ_HZ - MIN_FREQ_HZ) * width;
    }

    /**
     * Maps x linearly onto 200–3000 Hz and snaps to 5 Hz: x = 333 on a 1000 px view gives 1132 Hz,
     * then 1130 Hz. A view without width yields 1500.
     */
    private static int frequencyAtX(float x, int width) {
        if (width <= 0) {
            return 1500;
        }
        double fraction = Math.max(0d, Math.min(1d, x / Math.max(1d, width)));
        int raw = (int) Math.round(MIN_FREQ_HZ + fraction * (MAX_FREQ_HZ - MIN_FREQ_HZ));
        int snapped = Math.round(raw / 5f) * 5;
        return clampFrequency(snapped);
    }

    private static int clampFrequency(int frequencyHz) {
        return Math.max(MIN_FREQ_HZ, Math.min(MAX_FREQ_HZ, frequencyHz));
    }

    /**
     * Drops the oldest samples to make room: with 30000 buffered and 5000 arriving, 2232 are
     * shifted out, leaving 27768 before the 5000 new ones fill all 32768.
     */
    private void appendRollingSamples(short[] samples, int offset, int count) {
        int accepted = Math.min(count, samples.length - offset);
        int sourceOffset = offset;
        // A block filling the whole buffer keeps only its newest 32768 samples.
        if (accepted >= rollingSamples.length) {
            sourceOffset += accepted - rollingSamples.length;
            accepted = rollingSamples.length;
            rollingSampleCount = 0;
        }
        int removed = Math.max(0, rollingSampleCount + accepted - rollingSamples.length);
        if (removed > 0) {
            System.arraycopy(
                    rollingSamples,
                    removed,
                    rollingSamples,
                    0,
                    rollingSampleCount - removed
            );
            rollingSampleCount -= removed;
        }
        System.arraycopy(
                samples,
                sourceOffset,
                rollingSamples,
                rollingSampleCount,
                accepted
        );
        rollingSampleCount += accepted;
    }

    /**
     * Scales 16-bit samples to -1..1, windows and transforms them, then reads the nearest FFT bin
     * for each display bin in dB; at 12000 Hz, 1500 Hz maps to bin 1500 × 16384 / 12000 = 2048.
     */
    private double[] fftSpectrumBins(short[] samples, int sampleRate) {
        Arrays.fill(fftImaginary, 0d);
        for (int i = 0; i < FFT_SIZE; i++) {
            fftReal[i] = (samples[i] / 32768d) * hannWindow[i];
        }
        fft(fftReal, fftImaginary);

        double hzPerFftBin = sampleRate / (double) FFT_SIZE;
        int maximumFftBin = FFT_SIZE / 2 - 1;
        for (int i = 0; i < BIN_COUNT; i++) {
            double frequency = MIN_FREQ_HZ + i * BIN_HZ;
            // Clamped to 1..8191, so the DC bin and bins at or above half the sample rate are
            // never read.
            int fftIndex = Math.max(1, Math.min(
                    maximumFftBin,
                    (int) Math.round(frequency / hzPerFftBin)
            ));
            double magnitude = Math.hypot(fftReal[fftIndex], fftImaginary[fftIndex]);
            // The 1e-7 floor gives -140 dB for silence instead of negative infinity.
            spectrumBins[i] = 20d * Math.log10(Math.max(magnitude, 1e-7d));
        }
        return spectrumBins;
    }

    /**
     * In-place iterative radix-2 transform; the length must be a power of two. The first loop
     * swaps each element with its bit-reversed index, the second runs butterflies whose twiddle
     * factor advances by complex multiplication instead of a new cos and sin per step.
     */
    private static void fft(double[] real, double[] imaginary) {
        int n = real.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imaginary[i];
                imaginary[i] = imaginary[j];
                imaginary[j] = temp;
            }
        }

        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2d * Math.PI / len;
            double wLenReal = Math.cos(angle);
            double wLenImaginary = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double wReal = 1d;
                double wImaginary = 0d;
                for (int j = 0; j < len / 2; j++) {
                    int u = i + j;
                    int v = i + j + len / 2;
                    double vReal = real[v] * wReal - imaginary[v] * wImaginary;
                    double vImaginary = real[v] * wImaginary + imaginary[v] * wReal;
                    real[v] = real[u] - vReal;
                    imaginary[v] = imaginary[u] - vImaginary;
                    real[u] += vReal;
                    imaginary[u] += vImaginary;
                    double nextWReal = wReal * wLenReal - wImaginary * wLenImaginary;
                    wImaginary = wReal * wLenImaginary + wImaginary * wLenReal;
                    wReal = nextWReal;
                }
            }
        }
    }

    /**
     * Runs under the lock because reset, restore and snapshot also touch the noise model.
     */
    private int[] normalizedColors(double[] dbBins, boolean isReceive) {
        synchronized (lock) {
            noiseModel.fillContrast(
                    dbBins,
                    isReceive,
                    contrastBins,
                    percentileScratch
            );

            // Apply the same small common-mode correction to every frequency
            // before color normalization.
            double commonModeLift = WaterfallNoiseFloor.percentile(
                    contrastBins,
                    percentileScratch,
                    0.35
            );
            // The 35th percentile of contrast, less 1.5 dB and never negative, is subtracted from
            // every bin.
            commonModeLift = Math.max(0.0, commonModeLift - 1.5);

            for (int i = 0; i < dbBins.length; i++) {
                double contrast = Math.max(0.0, contrastBins[i] - commonModeLift);
                // Maps 1.5–29.5 dB of contrast onto 0–1; for example 15.5 dB gives 0.5, and
                // 0.5^0.58 ≈ 0.669 lifts weak signals before colouring.
                double normalized = Math.max(0.0, Math.min(1.0, (contrast - 1.5) / 28.0));
                double gamma = 0.58;
                analysisColors[i] = waterfallColor(Math.pow(normalized, gamma));
            }
            return analysisColors;
        }
    }

    /**
     * Piecewise-linear palette in five bands: dark navy to blue, blue to cyan, cyan to yellow,
     * yellow to orange-red, then orange-red lightening toward pink; 0.669 falls in the third band
     * and gives about (210, 233, 59).
     */
    private static int waterfallColor(double value) {
        double v = Math.max(0.0, Math.min(1.0, value));
        if (v < 0.18) {
            double y = v / 0.18;
            return Color.rgb(
                    0,
                    (int) ((0.02 + 0.10 * y) * 255.0),
                    (int) ((0.10 + 0.38 * y) * 255.0)
            );
        }
        if (v < 0.46) {
            double y = (v - 0.18) / 0.28;
            return Color.rgb(
                    (int) (0.10 * y * 255.0),
                    (int) ((0.12 + 0.70 * y) * 255.0),
                    (int) ((0.48 + 0.38 * y) * 255.0)
            );
        }
        if (v < 0.72) {
            double y = (v - 0.46) / 0.26;
            return Color.rgb(
                    (int) ((0.10 + 0.90 * y) * 255.0),
                    (int) ((0.82 + 0.12 * y) * 255.0),
                    (int) ((0.86 - 0.78 * y) * 255.0)
            );
        }
        if (v < 0.90) {
            double y = (v - 0.72) / 0.18;
            return Color.rgb(
                    255,
                    (int) ((0.94 - 0.60 * y) * 255.0),
                    0
            );
        }
        double y = (v - 0.90) / 0.10;
        return Color.rgb(
                255,
                (int) ((0.34 + 0.48 * y) * 255.0),
                (int) (0.48 * y * 255.0)
        );
    }

    /**
     * Holds the given arrays as they are; pixels are in the row buffer's time order, and
     * renderedRows says how many rows hold data.
     */
    static final class Snapshot {
        final int[] pixels;
        final double[] noiseFloor;
        final int renderedRows;

        Snapshot(int[] pixels, double[] noiseFloor, int renderedRows) {
            this.pixels = pixels;
            this.noiseFloor = noiseFloor;
            this.renderedRows = renderedRows;
        }
    }

    int renderedRowCountForTest() {
        // Read under the lock because rows are appended on the main thread.
        synchronized (lock) {
            return rowBuffer.size();
        }
    }
}
