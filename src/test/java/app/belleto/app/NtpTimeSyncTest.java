package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** UTC from NTP: a server reply is parsed, held, and applied at the next slot boundary. */
public class NtpTimeSyncTest {
    private static final long SENT = 1_700_000_010_000L;

    /** A server reply to a request sent at SENT, with the server clock ahead by aheadMillis. */
    private static byte[] reply(byte[] request, long aheadMillis, int flags, int stratum) {
        byte[] response = new byte[NtpTimeClient.PACKET_BYTES];
        response[0] = (byte) flags;
        response[1] = (byte) stratum;
        System.arraycopy(request, 40, response, 24, 8);
        NtpTimeClient.writeTimestamp(response, 32, SENT + 100L + aheadMillis);
        NtpTimeClient.writeTimestamp(response, 40, SENT + 110L + aheadMillis);
        return response;
    }

    private static byte[] request() {
        byte[] request = new byte[NtpTimeClient.PACKET_BYTES];
        NtpTimeClient.writeTimestamp(request, 40, SENT);
        return request;
    }

    private static NtpTimeClient.Result parse(byte[] request, byte[] response) throws IOException {
        return NtpTimeClient.parseResponse(response, response.length, Arrays.copyOfRange(request, 40, 48),
                SENT, SENT + 210L, 5_000_000_000L, "127.0.0.1");
    }

    static final class Host implements NtpTimeCoordinator.Host {
        final List<String> calls = new ArrayList<>();
        long appClock = SENT + 210L;
        long appliedUnix;
        @Override public DigitalMode selectedMode() { return DigitalMode.FT8; }
        @Override public boolean txInteractionLocked() { return false; }
        @Override public boolean gpsLocked() { return false; }
        @Override public boolean internetAvailable() { return true; }
        @Override public long ntpClockAgeMillis() { return -1L; }
        @Override public long appClockMillis() { return appClock; }
        @Override public void runBackground(String name, Runnable work) { work.run(); }
        @Override public void post(Runnable work) { work.run(); }
        @Override public void applyNtpClock(long unixMillis, long elapsedRealtimeNanos) { appliedUnix = unixMillis; }
        @Override public void discardPreparedTransmit() { calls.add("discard"); }
        @Override public void resetPostTxReceive() { calls.add("reset"); }
        @Override public void wakeReceiveLoop() { calls.add("wake"); }
        @Override public void maybeAutoArmTransmit() { calls.add("arm"); }
        @Override public void refreshClockUi() { calls.add("ui"); }
        @Override public void renderWorkflow() { }
        @Override public void renderDecodes() { }
        @Override public void append(String text) { calls.add(text); }
        @Override public void diagnostic(String text) { calls.add(text); }
    }

    @Test
    public void aServerTwoSecondsAheadCorrectsTheClockAtTheSlotBoundary() throws IOException {
        byte[] request = request();
        NtpTimeClient.Result result = parse(request, reply(request, 2_000L, 0x24, 2));
        assertEquals(2_000L, result.offsetMillis);
        assertEquals(200L, result.roundTripMillis);

        Host host = new Host();
        long[] elapsedNanos = {5_000_000_000L};
        NtpTimeCoordinator ntp = new NtpTimeCoordinator(() -> result, host, () -> 10_000L, () -> elapsedNanos[0]);
        host.appClock = 1_700_000_017_000L; // 7 s into an FT8 slot: held
        ntp.tick();
        assertTrue(ntp.hasPendingClock());
        assertEquals(0L, host.appliedUnix);

        host.appClock = 1_700_000_025_100L; // 100 ms after the next boundary
        elapsedNanos[0] += 100_000_000L;
        ntp.tick();
        assertEquals(SENT + 210L + 2_000L, host.appliedUnix);
        assertTrue(host.calls.contains("discard"));
        assertTrue(host.calls.contains("arm"));
        ntp.tick();
        assertEquals(1, host.calls.stream().filter("discard"::equals).count());
    }

    @Test
    public void repliesThatCannotBeTrustedAreRefused() {
        byte[] request = request();
        byte[][] bad = {
                reply(request, 0L, 0xE4, 2),   // leap 3: unsynchronized
                reply(request, 0L, 0x23, 2),   // client mode
                reply(request, 0L, 0x24, 0),   // kiss-o'-death
        };
        String[] reasons = {"unsynchronized", "server mode", "stratum 0"};
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(request, bad[i]);
                fail("accepted: " + reasons[i]);
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(reasons[i]));
            }
        }
        byte[] foreign = reply(request, 0L, 0x24, 2);
        foreign[31] ^= 1;
        try {
            parse(request, foreign);
            fail("a reply to another request was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("did not match"));
        }
    }

    @Test
    public void aFailedQueryIsReportedAndRetriedOnlyAfterAMinute() {
        Host host = new Host();
        long[] elapsed = {10_000L};
        int[] queries = {0};
        NtpTimeCoordinator ntp = new NtpTimeCoordinator(() -> {
            queries[0]++;
            throw new IOException("NTP request timed out");
        }, host, () -> elapsed[0], () -> 0L);
        ntp.tick();
        assertTrue(host.calls.contains("NTP UTC sync failed: IOException: NTP request timed out"));
        elapsed[0] += NtpTimeCoordinator.RETRY_AFTER_FAILURE_MILLIS - 1L;
        ntp.tick();
        assertEquals(1, queries[0]);
        elapsed[0] += 1L;
        ntp.tick();
        assertEquals(2, queries[0]);
    }
}
