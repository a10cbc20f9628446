/*
 * Runs AudioRecorder and RigPoller against a scripted ShadowAudioRecord source instead of a live
 * USB input. Each reader call gets interleaved left/right samples, which the recorder is expected
 * to mix to mono and feed to the activity's input meter. UTC windows are then read back at 48 kHz,
 * so 100 ms gives 4,800 samples. The other tests cover a read error that ends the capture, a
 * stop-and-start while the old reader is still blocked, and a read made while transmit holds the
 * device. The source is static shadow state that every test shares, so it is reset after each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioRecord;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.belleto.app.MainActivity;

/** Receive capture: the radio's USB audio recorded at 48 kHz and read back by UTC window. */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /**
     * Without this reset, a failing or blocking source set by one test would feed the recorders of
     * the next.
     */
    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    /** A stereo line input: left 1000, right 3000, delivered a little faster than real time. */
    private static ShadowAudioRecord.AudioRecordSource stereo(AtomicInteger reads, int failAfter) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The count includes the failing read: with failAfter 3, reads one to three
                // succeed and the fourth returns the error.
                if (reads.incrementAndGet() > failAfter) return AudioRecord.ERROR_INVALID_OPERATION;
                // Samples are filled in left/right pairs, so size is taken to be an even number of
                // shorts.
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = 1000;
                    data[offset + i + 1] = 3000;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so that a stop which interrupts the reader
                    // during this sleep is not lost.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    @Test
    public void capturedAudioIsMixedToMonoMeteredAndReadByUtcWindow() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowAudioRecord.setSource(stereo(new AtomicInteger(), Integer.MAX_VALUE));
        AudioRecorder recorder = new AudioRecorder(null, null, new MainActivityTask2(activity, 0), 2);
        recorder.start();
        try {
            assertTrue(recorder.running);
            // The UTC instant that lies 100 ms into the capture's timeline (the recorder's own
            // mapping, taken a moment later, moves it a little earlier).
            long utcStart = System.currentTimeMillis() - SystemClock.elapsedRealtime() + 100;
            AudioSample window = recorder.readWindow(utcStart, 100, 100);

            assertNotNull(window);
            // 100 ms at 48,000 frames a second is 4,800 mono samples.
            assertEquals(4_800, window.samples.length);
            for (short sample : window.samples) {
                // Left 1000 and right 3000 average to 2000 in every mixed sample.
                assertEquals(2000, sample);
            }
            // The input meter sees the level of what was captured (2000 of 32768).
            assertEquals(2000 / 32768.0, activity.audioLevels.currentLevel(), 1e-3);
        } finally {
            recorder.stopCapture();
        }
    }

    @Test
    public void aReadErrorEndsTheCaptureAndIsKeptAsItsFailure() throws Exception {
        ShadowAudioRecord.setSource(stereo(new AtomicInteger(), 3));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        AudioRecorder recorder = new AudioRecorder(null, null, new MainActivityTask2(activity, 0), 1);
        recorder.start();
        // The reader stops on its own after the fourth read fails; the join just bounds the wait
        // to two seconds.
        recorder.readerThread.join(2_000);

        assertFalse(recorder.running);
        assertNull(recorder.activeRecord);
        assertEquals("AudioRecord read failed: " + AudioRecord.ERROR_INVALID_OPERATION,
                recorder.failure.getMessage());
        // Only the three successful reads of 480 frames each are counted, 1,440 frames in all.
        assertEquals(3 * 480, recorder.totalFrames);
    }

    @Test
    public void aQuickRestartKeepsCapturingWhenTheOldReaderEndsLate() throws Exception {
        // The first reader is held inside its read until the capture has been restarted; its next
        // read fails, as a stopped recorder's does.
        AtomicReference<Thread> first = new AtomicReference<>();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ShadowAudioRecord.AudioRecordSource live = stereo(new AtomicInteger(), Integer.MAX_VALUE);
        AtomicInteger firstReads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The first thread ever to read is taken as the old reader; any later reader
                // thread gets the live stereo source.
                first.compareAndSet(null, Thread.currentThread());
                if (first.get() != Thread.currentThread()) return live.readInShortArray(data, offset, size, blocking);
                // The old reader's second read fails, as reads on a stopped AudioRecord do.
                if (firstReads.incrementAndGet() > 1) return AudioRecord.ERROR_INVALID_OPERATION;
                entered.countDown();
                while (release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                        // The stop interrupts the reader; it is held here all the same.
                    }
                }
                return size;
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        AudioRecorder recorder = new AudioRecorder(null, null, new MainActivityTask2(activity, 0), 2);
        recorder.start();
        // The reader is saved here because the restart replaces readerThread with a new thread.
        Thread oldReader = recorder.readerThread;
        assertTrue(entered.await(2, TimeUnit.SECONDS));
        // The stop and the restart both happen while the old reader is still held inside its first
        // read.
        recorder.stopCapture();
        recorder.start();
        Thread newReader = recorder.readerThread;
        try {
            // Once released, the old reader gets its failing read and ends; the checks then show
            // that this late failure did not stop the new capture.
            release.countDown();
            oldReader.join(2_000);

            assertFalse(oldReader.isAlive());
            assertTrue(recorder.running);
            assertTrue(newReader.isAlive());
        } finally {
            recorder.stopCapture();
        }
    }

    @Test
    public void aReadWaitsWhileTransmitHoldsTheDeviceAndResumesAfter() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowAudioRecord.setSource(stereo(new AtomicInteger(), Integer.MAX_VALUE));
        RigPoller capture = new RigPoller(null, new MainActivityTask2(activity, 0), 2);
        // The device is handed to transmit before any read, so no recorder exists yet.
        capture.releaseForTransmit();
        try {
            // The same UTC mapping as above; while TX owns the device this read has to end in an
            // IOException rather than return audio.
            capture.readSample(null, System.currentTimeMillis() - SystemClock.elapsedRealtime() + 100, 100, 300);
            fail("a read made while TX owns the device returned audio");
        } catch (IOException expected) {
            // Nothing was captured while TX held the device.
        }
        assertNull(capture.recorder);
        assertTrue(capture.releasedForTx);

        capture.resumeAfterTransmit();
        try {
            long utcStart = System.currentTimeMillis() - SystemClock.elapsedRealtime() + 100;
            // After resuming, a 100 ms window again holds 4,800 samples.
            assertEquals(4_800, capture.readSample(null, utcStart, 100, 2_000).samples.length);
        } finally {
            capture.close();
        }
    }
}
