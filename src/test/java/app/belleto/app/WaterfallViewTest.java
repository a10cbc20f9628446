package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The operating screen's waterfall: received audio drawn as rows, and a tap that picks the TX offset. */
@RunWith(RobolectricTestRunner.class)
public class WaterfallViewTest {
    private static final int RATE = 12_000;
    private static final int BINS = 1121;
    private static final int ROWS = 320;

    private final Random random = new Random(1);
    private final List<String> diagnostics = new ArrayList<>();
    private final WaterfallView view = new WaterfallView(RuntimeEnvironment.getApplication(), diagnostics::add);

    private short[] audio(int toneHz) {
        short[] samples = new short[16_384];
        for (int i = 0; i < samples.length; i++) {
            double tone = toneHz > 0 ? 8_000.0 * Math.sin(2.0 * Math.PI * toneHz * i / RATE) : 0.0;
            samples[i] = (short) Math.round(tone + 300.0 * random.nextGaussian());
        }
        return samples;
    }

    /** Feeds one FFT window of audio after the 180 ms row cadence and waits for its row. */
    private void row(short[] samples) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int before = view.renderedRowCountForTest();
        view.appendSamples(samples, samples.length, RATE);
        for (int i = 0; i < 500 && view.renderedRowCountForTest() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, view.renderedRowCountForTest());
    }

    private static int pixel(int[] pixels, int rowFromBottom, int frequencyHz) {
        int bin = Math.round((frequencyHz - 200) / 2.5f);
        return pixels[(ROWS - 1 - rowFromBottom) * BINS + bin];
    }

    @Test
    public void aSignalAboveTheBandNoiseIsDrawnHotAtItsFrequencyAndWindowsAreMarked() throws InterruptedException {
        row(audio(0));
        row(audio(1_000));
        int[] pixels = view.snapshot().pixels;
        assertEquals(2, view.snapshot().renderedRows);
        // The 1000 Hz tone is at the top of the colour ramp; the noise around it stays dark.
        assertEquals(255, Color.red(pixel(pixels, 0, 1_000)));
        int bright = 0;
        for (int hz = 2_000; hz <= 3_000; hz += 5) {
            if (Color.red(pixel(pixels, 0, hz)) >= 200) bright++;
        }
        assertTrue("noise drawn bright in " + bright + " of 201 bins", bright < 20);
        assertTrue(diagnostics.get(0).startsWith("WATERFALL_RENDER|"));

        // The first row after a UTC window start is drawn as the boundary line, once per window.
        assertTrue(view.markUtcWindowBoundary(1_700_000_010_000L));
        assertFalse(view.markUtcWindowBoundary(1_700_000_010_000L));
        row(audio(1_000));
        pixels = view.snapshot().pixels;
        assertEquals(Color.argb(220, 255, 235, 120), pixel(pixels, 0, 1_000));
        assertEquals(Color.argb(220, 255, 235, 120), pixel(pixels, 0, 2_500));
        assertEquals(255, Color.red(pixel(pixels, 1, 1_000)));
    }

    @Test
    public void aTapPicksTheTxOffsetSnappedAndKeptInsideThePassband() {
        List<Integer> picked = new ArrayList<>();
        view.setOnTxOffsetSelectedListener(picked::add);
        view.layout(0, 0, 1_000, WaterfallView.preferredHeightPixels());

        // 45% across 200..3000 Hz is 1460 Hz.
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 450f, 10f, 0));
        assertEquals(1_460, view.txOffsetHz());
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 451f, 10f, 0));
        assertEquals(1_465, view.txOffsetHz());
        // At the right edge the FT4 signal still has to fit below 3000 Hz.
        view.setDigitalMode(DigitalMode.FT4);
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 2_000f, 10f, 0));
        assertEquals(2_910, view.txOffsetHz());
        view.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 0f, 10f, 0));
        assertEquals(2_910, view.txOffsetHz());
        assertEquals(List.of(1_460, 1_465, 2_910), picked);
    }
}
