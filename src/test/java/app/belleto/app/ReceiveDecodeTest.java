package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActivityBinding;
import unnamed.AudioSample;
import unnamed.CalibrationRequest;
import unnamed.Candidate;
import unnamed.CallType;
import unnamed.ClientContext;
import unnamed.Clock;
import unnamed.DecodeJob;
import unnamed.DecoderOptions;
import unnamed.FtMode;
import unnamed.MainActivityBridge;
import unnamed.PortSettings;
import unnamed.SignalStats;
import unnamed.SlotKind;
import unnamed.TypedLongSupplier;

/**
 * Decoding a receive window through the Decoder that the receive engine hands its windows to:
 * the native pass (the cqftxdecoder stand-in) and the parse into decodes, for the final pass and
 * for the late passes that run after the slot on a time budget.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveDecodeTest {
    private static final String MESSAGE = "W0SIM K1ABC R-08";
    private static final short[] PCM = NativeDecoder.generateTxPcm(MESSAGE, FtMode.FT8.nativeId, 1_500f);

    private final Decoder decoder =
            new Decoder(new TypedLongSupplier(3, new ActivityBinding(new MainActivityBridge(null, 0), 0)));

    @After
    public void closeDecoder() {
        decoder.close();
    }

    private static CalibrationRequest request(long receiveStartMs, SlotKind stage) {
        AudioSample audio = new AudioSample(PCM, "rx", PCM.length, PCM.length, new long[0], null);
        DecodeJob job = new DecodeJob(FtMode.FT8, receiveStartMs, audio, stage, false,
                PortSettings.NORMAL, new DecoderOptions());
        return new CalibrationRequest(job, 0L, "", "", "W0SIM", "", 0, 0, 0, 0);
    }

    @Test
    public void finalPassDecodesTheWindowIntoItsMessages() {
        long receiveStart = 1_700_000_010_000L; // long past, so no background pass is started
        ClientContext result = decoder.decode(request(receiveStart, SlotKind.FINAL));

        assertEquals(1, result.results.spots.size());
        Candidate decode = result.results.spots.get(0);
        assertEquals(MESSAGE, decode.message);
        assertEquals(CallType.DIRECTED, decode.callType);
        assertEquals("K1ABC", decode.callsign);
        assertEquals("W0SIM", decode.to);
        assertEquals(1_500, decode.frequencyHz, 5);
        assertEquals(0.0, decode.dt, 0.1);
        assertEquals(FtMode.FT8, result.results.mode);
        assertEquals(receiveStart, result.results.startedMillis);
        assertFalse(result.parallelDeepDecode);
    }

    @Test
    public void finalPassRunsADeepPassBesideItWhileTheSlotLeavesTime() {
        // Earlier final passes took 400 ms; the deep pass gets one and a half of them plus 15 %.
        SignalStats timings = decoder.cache.statsFor(PortSettings.NORMAL, FtMode.FT8);
        timings.minValue = 400.0;
        timings.sampleCount = 1;
        ClientContext result = decoder.decode(request(Clock.nowMillis() - 1_000L, SlotKind.FINAL));

        assertTrue(result.parallelDeepDecode);
        assertFalse(result.parallelTargeted);
        assertEquals(690, result.parallelBudgetMs);
        // Both passes heard the station; the merged window holds it once.
        assertEquals(1, result.results.spots.size());
        assertEquals(MESSAGE, result.results.spots.get(0).message);
    }

    @Test
    public void latePassesKeepToTheirTimeBudget() {
        // A late pass after its window (two periods past the receive start) has no budget left:
        // the native decode is skipped and nothing is decoded.
        ClientContext late = decoder.decode(request(1_700_000_010_000L, SlotKind.LATE));
        assertTrue(late.results.spots.isEmpty());
        assertFalse(late.recoveryAttempted);
        assertEquals(0, late.recoveryBudgetMs);

        // Receive-only FT8 always gets its fixed 1350 ms, however late it runs.
        ClientContext receiveOnly = decoder.decode(request(1_700_000_010_000L, SlotKind.RECEIVE_ONLY_LATE));
        assertTrue(receiveOnly.recoveryAttempted);
        assertEquals(1_350, receiveOnly.recoveryBudgetMs);
        assertEquals(1, receiveOnly.results.spots.size());
        assertEquals("K1ABC", receiveOnly.results.spots.get(0).callsign);

        // A late pass inside its window gets what is left of it less 250 ms, at most the
        // mode's late decode time (900 ms for FT8).
        ClientContext inWindow = decoder.decode(
                request(Clock.nowMillis() - 2 * FtMode.FT8.periodMs + 5_000L, SlotKind.LATE));
        assertTrue(inWindow.recoveryAttempted);
        assertEquals(900, inWindow.recoveryBudgetMs);
        ClientContext nearEnd = decoder.decode(
                request(Clock.nowMillis() - 2 * FtMode.FT8.periodMs + 1_000L, SlotKind.LATE));
        assertTrue(nearEnd.recoveryAttempted);
        assertTrue(nearEnd.recoveryBudgetMs > 0 && nearEnd.recoveryBudgetMs <= 750);
    }
}
