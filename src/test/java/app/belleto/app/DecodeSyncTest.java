package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.AlignmentResult;
import unnamed.AudioSample;
import unnamed.ClockController;
import unnamed.ClockOwnerRef;
import unnamed.ClockSource;
import unnamed.FtMode;
import unnamed.Ic718Radio;
import unnamed.ItemList;
import unnamed.RetuneTask;
import unnamed.RunMode;
import unnamed.SettingsStore;
import unnamed.UiUpdate;
import unnamed.UsbCatPort;

/**
 * UTC from the decodes ("FT8 Decode Alignment"): the activity's clock controller decodes three
 * captured FT8 periods at each coarse phase and takes the clock correction from the stations
 * that agree, as the alignment task runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeSyncTest {
    private static final String[] STATIONS = {
            "CQ K1ABC FN42", "CQ W9XYZ EN52", "CQ N0DEF EM10", "CQ K2GHI FN20", "CQ W5JKL EM12"};
    private static final int SAMPLES_PER_MS = 48;
    // 2023-11-14 22:13:29 UTC: 14 s into an FT8 slot, its last second, where a correction may apply.
    private static final long MANUAL_UTC = 1_700_000_009_000L;

    private MainActivity activity;
    private ClockController clock;

    @Before
    public void startActivity() {
        // Frames the screen draws would move Robolectric's clock on between a reading and its check.
        ShadowChoreographer.setPaused(true);
        // The operator set UTC by hand earlier in this boot; the app starts on that manual time.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        // A new process: its clock is made for this boot when the activity starts.
        ClockController.processClock = null;
        new SettingsStore(app.getSharedPreferences("radio_io_harness", 0), 1, false)
                .saveManualTime(1, MANUAL_UTC, SystemClock.elapsedRealtimeNanos());
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        clock = ((ClockOwnerRef) activity.clockHolder).service;
        // Alignment runs only while a radio is connected to receive from; nothing is sent to it.
        activity.radioSession.core.cache.transport =
                new Ic718Radio(new UsbCatPort(null, null, null, null, null, false), 0x5E);
    }

    @After
    public void forgetTheProcessClock() {
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
    }

    /**
     * 55 s of capture in which five stations call CQ in three FT8 periods, the periods starting
     * 5 s into the capture plus lateMs.
     */
    private static AudioSample capture(int lateMs) {
        int[] mix = new int[55_000 * SAMPLES_PER_MS];
        for (int slot = 0; slot < 3; slot++) {
            int start = (5_000 + slot * 15_000 + lateMs) * SAMPLES_PER_MS;
            for (int i = 0; i < STATIONS.length; i++) {
                short[] pcm = NativeDecoder.generateTxPcm(STATIONS[i], FtMode.FT8.nativeId, 600f + 400f * i);
                for (int n = 0; n < pcm.length && start + n < mix.length; n++) {
                    mix[start + n] += pcm[n] / STATIONS.length;
                }
            }
        }
        short[] samples = new short[mix.length];
        for (int n = 0; n < mix.length; n++) {
            samples[n] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[n]));
        }
        return new AudioSample(samples, "decode-sync", samples.length, samples.length, new long[0], null);
    }

    @Test
    public void aClockOneSecondFastIsCorrectedBackOneSecond() throws Exception {
        assertEquals(MANUAL_UTC, clock.currentUtcMillis());
        ItemList result = clock.eventLog.decodeBest(capture(1_000), 1_700_000_005_000L, 0,
                new RetuneTask(clock, clock.generation.get(), 2));
        assertEquals(0, result.position); // the unshifted phase hypothesis
        AlignmentResult consensus = (AlignmentResult) result.items;
        assertTrue(consensus.rejectionReason, consensus.accepted);
        assertEquals(5, consensus.stationCount);
        assertEquals(3, consensus.windowCount);
        assertEquals(-1_000, consensus.correctionMillis, 100);

        // The alignment task hands the consensus back to the UI thread: the clock takes the
        // correction at once and the screen shows the decodes.
        new UiUpdate(clock, clock.generation.get(), result, 0).run();
        assertEquals(MANUAL_UTC + consensus.correctionMillis, clock.currentUtcMillis());
        assertEquals(ClockSource.MANUAL_DECODE, clock.clock.currentFix().authority);
        assertEquals(RunMode.DECODES, activity.views.modeTabs.selected);
    }

    @Test
    public void alignmentStopsOnBrokenAudioAndOnANewerRequest() throws Exception {
        RetuneTask current = new RetuneTask(clock, clock.generation.get(), 2);
        short[] samples = new short[55_000 * SAMPLES_PER_MS];
        // Capture with a gap: less than 99.5 % of the samples arrived.
        AudioSample gapped = new AudioSample(samples, "decode-sync", samples.length * 99L / 100L,
                samples.length, new long[0], null);
        expectIo(gapped, current, "Decode Sync audio contains missing or discontinuous samples.");
        expectIo(new AudioSample(new short[0], "decode-sync", 0, 0, new long[0], null), current,
                "Decode Sync did not receive an audio sample.");
        // Too short for the last window of the late phase.
        short[] shortCapture = new short[50_000 * SAMPLES_PER_MS];
        expectIo(new AudioSample(shortCapture, "decode-sync", shortCapture.length, shortCapture.length,
                new long[0], null), current, "Decode Sync FT8 window is outside the captured audio.");

        // A newer alignment request makes this one stale.
        clock.generation.incrementAndGet();
        try {
            clock.eventLog.decodeBest(new AudioSample(samples, "decode-sync", samples.length,
                    samples.length, new long[0], null), 0L, 0, current);
            fail("a stale alignment went on decoding");
        } catch (InterruptedException expected) {
            assertEquals("Decode Sync cancelled.", expected.getMessage());
        }
    }

    private void expectIo(AudioSample audio, RetuneTask permit, String message) throws InterruptedException {
        try {
            clock.eventLog.decodeBest(audio, 0L, 0, permit);
            fail(message);
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof IOException);
            assertEquals(message, e.getMessage());
        }
    }
}
