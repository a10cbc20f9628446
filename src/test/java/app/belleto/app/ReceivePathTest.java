package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import standins.StartedApp;
import unnamed.AudioSample;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.ConnectionState;
import unnamed.DecodeJob;
import unnamed.DecoderOptions;
import unnamed.FrequencyChangeResult;
import unnamed.FtMode;
import unnamed.PortSettings;
import unnamed.ReceiveHostAdapter;
import unnamed.SettingsStore;
import unnamed.SlotKind;
import unnamed.SpotEntry;

/**
 * The receive path of the started app: the radio's USB audio is captured, each UTC slot is
 * decoded, and the decoded message is shown as a row of the decode list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivePathTest {
    private static final String MESSAGE = "CQ K1ABC FN42";
    private static final long SLOT_MS = FtMode.FT8.slotMs;

    // 2023-11-14 22:13:25 UTC, 10 s into an FT8 slot.
    private static final long SLOT_AT_10_S = 1_700_000_005_000L;

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
        // The next test's process makes its own clock for its own boot.
        ClockController.processClock = null;
        Clock.clock = Clock.defaultClock;
    }

    /**
     * The app's clock: UTC set by hand earlier in this boot, 10 s into an FT8 slot, so what the
     * tests do falls at the same place in the slot wherever the wall clock stands.
     */
    private static void setUtcByHand() {
        Application app = RuntimeEnvironment.getApplication();
        ClockController.processClock = null;
        new SettingsStore(app.getSharedPreferences("radio_io_harness", 0), 1, false)
                .saveManualTime(1, SLOT_AT_10_S, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void aSlotOfUsbAudioIsCapturedDecodedAndShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The radio's audio is there from boot, 20 s back (the monotonic clock is set 20 s on and
        // then kept in step with UTC), so the slot the receive loop starts in is whole.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 20_000);
        setUtcByHand();
        StartedApp app = StartedApp.start(null);
        MainActivity activity = app.activity;
        try {
            // The station is heard in the slot under way.
            app.radio.audio.schedule("-1 FT8 1500 0 " + MESSAGE);
            // The radio panel's device scan runs on its own thread and hands its lists to the main thread.
            Spinner rxInputs = activity.audioRoutes.rxSpinner;
            for (int i = 0; i < 100 && rxInputs.getAdapter().isEmpty(); i++) {
                Thread.sleep(50);
                app.idle();
            }
            // The operator picks the radio's USB audio as the RX audio input.
            rxInputs.getOnItemSelectedListener().onItemSelected(rxInputs, null, 0, 0);
            assertSame(app.radio.audio.input, activity.audioRoutes.findSelectedAudio());
            // The radio connects: its CAT probe identifies it and puts it in receive.
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.radioSession.getMode() == ConnectionState.RX));

            ListView decodeList = (ListView) activity.ui.decodePanel.callsignCache;
            activity.components.decodeQueue.startDecoding();
            List<String> rows = new ArrayList<>();
            // Until the window is decoded and shown as a row of the decode list.
            app.runUntil(Duration.ofMillis(SLOT_MS), () -> {
                rows.clear();
                for (int i = 0; i < decodeList.getCount(); i++) {
                    SpotEntry row = (SpotEntry) decodeList.getItemAtPosition(i);
                    rows.add(row.spot == null ? row.text : row.spot.message);
                }
                return rows.contains(MESSAGE);
            });
            assertTrue(rows.toString(), rows.contains(MESSAGE));
        } finally {
            // Leaving the app stops receiving: the runtime's shutdown steps stop the loop and the capture.
            app.close();
        }
        for (int i = 0; i < 200 && (activity.receiver.running || activity.rigPoller.state().running); i++) {
            Thread.sleep(10);
            app.idle();
        }
        assertFalse("the receive loop still runs", activity.receiver.running);
        assertFalse("the capture still runs", activity.rigPoller.state().running);
    }

    // A window is decoded and applied only in the operating context it was captured in: once the
    // operator switches the mode, a window still waiting from before is dropped unsearched.
    @Test
    public void aWindowCapturedBeforeTheModeChangedIsNotDecoded() throws Exception {
        setUtcByHand();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReceiveHostAdapter host = (ReceiveHostAdapter) activity.components.decodeQueue.receiveHost;
        short[] pcm = NativeDecoder.generateTxPcm(MESSAGE, FtMode.FT8.nativeId, 1_500f);
        long windowStart = Math.floorDiv(Clock.nowMillis(), SLOT_MS) * SLOT_MS - SLOT_MS;

        host.enqueueDecode(capturedNow(activity, pcm, windowStart));
        awaitDecoder(activity);
        assertEquals(1, activity.spotTracker.recordCount());

        DecodeJob earlier = capturedNow(activity, pcm, windowStart + SLOT_MS);
        FrequencyChangeResult modeChange = activity.ftModeController.changeMode(0L, FtMode.FT4);
        assertTrue(modeChange.message, modeChange.accepted);
        host.enqueueDecode(earlier);
        awaitDecoder(activity);
        // Nothing more was decoded into the records the decode list reads.
        assertEquals(1, activity.spotTracker.recordCount());
    }

    // A window the decoder cannot decode is reported to the operator: the toast is shown from the
    // main thread, though the decode ran on the decoder's.
    @Test
    public void aWindowThatFailsToDecodeIsShownAsAnError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReceiveHostAdapter host = (ReceiveHostAdapter) activity.components.decodeQueue.receiveHost;
        long windowStart = Math.floorDiv(Clock.nowMillis(), SLOT_MS) * SLOT_MS - SLOT_MS;
        // A window whose capture holds no samples at all.
        host.enqueueDecode(capturedNow(activity, new short[0], windowStart));
        awaitDecoder(activity);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
                String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("decode failed: "));
    }

    /** A final-stage window of the audio, stamped with the station queue's context as the capture does. */
    private static DecodeJob capturedNow(MainActivity activity, short[] pcm, long windowStart) {
        AudioSample audio = new AudioSample(pcm, "rx", pcm.length, pcm.length, new long[0], null);
        DecodeJob job = new DecodeJob(FtMode.FT8, windowStart, audio, SlotKind.FINAL, false, PortSettings.NORMAL,
                new DecoderOptions());
        synchronized (activity.queue) {
            job.generation = activity.queue.generation;
            job.cycleId = activity.queue.cycleCounter;
        }
        return job;
    }

    private static void awaitDecoder(MainActivity activity) throws InterruptedException {
        ThreadPoolExecutor executor = activity.decoder.executor;
        for (int i = 0; i < 500 && executor.getCompletedTaskCount() < executor.getTaskCount(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
