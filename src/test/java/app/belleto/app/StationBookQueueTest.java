package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The CQ and reply queues that the decoded windows build for the Hunter and the Activator. */
public class StationBookQueueTest {
    private static final long SLOT = System.currentTimeMillis() - 60_000L;
    private static final String ME = "W9XYZ";

    private static DecodeWindow rx(long captureStart, DigitalMode mode, String... messages) {
        StringBuilder text = new StringBuilder();
        for (String message : messages) text.append("BP -07 0.2 1234 ~ ").append(message).append('\n');
        return FtxDecoderParser.parse(text.toString(), mode, captureStart);
    }

    private static DecodeWindow rx(long captureStart, String... messages) {
        return rx(captureStart, DigitalMode.FT8, messages);
    }

    @Test
    public void callersOfTheActivatorAreQueuedOnceAndDupesOnlyForTheirCloseout() {
        StationBook book = new StationBook();
        book.update(rx(SLOT, "W9XYZ K1ABC FN31", "W9XYZ N0CALL RR73", "CQ N2DEF FN20"), ME, true);
        // A caller is queued for a reply; a sign-off with no exchange before it is not.
        assertEquals(Collections.singletonList("K1ABC"), book.replyQueueCallsigns());
        assertEquals("K1ABC", book.nextReplyTarget().callsign);
        assertEquals(Collections.singletonList("N2DEF"), book.cqQueueRecords().stream().map(r -> r.callsign).toList());

        // Once logged, the same station calling again is a dupe and stays out of the queue ...
        book.markWorkedToday("k1abc", SLOT + 10_000L);
        assertTrue(book.replyQueueCallsigns().isEmpty());
        book.update(rx(SLOT + 15_000L, "W9XYZ K1ABC FN31"), ME, true);
        assertFalse(book.replyQueueContains("K1ABC"));
        // ... unless it is the late R-report that closes the logged exchange.
        book.update(rx(SLOT + 30_000L, "W9XYZ K1ABC R-10"), ME, true);
        assertTrue(book.replyQueueContains("K1ABC"));

        // A station waiting for its log entry is kept out while it repeats itself.
        book.markPendingCompletion("N3GHI");
        book.update(rx(SLOT + 45_000L, "W9XYZ N3GHI EM10"), ME, true);
        assertFalse(book.replyQueueContains("N3GHI"));
    }

    @Test
    public void windowsOfAnotherModeBandChangesAndSilenceEmptyTheQueues() {
        StationBook book = new StationBook();
        book.update(rx(SLOT, "CQ K1ABC FN31", "CQ N2DEF FN20"), ME, true);
        assertEquals("K1ABC", book.nextCqTarget().callsign);

        // An FT4 window while FT8 is active changes nothing.
        StationBook.UpdateResult ignored = book.update(rx(SLOT + 7_500L, DigitalMode.FT4, "CQ N3GHI EM10"), ME, true);
        assertEquals(0, ignored.newCq);
        assertNull(book.stationForCallsign("N3GHI"));
        assertEquals(2, book.cqQueueRecords().size());

        // A station unheard for more than 30 minutes leaves the table and the queues.
        book.update(rx(SLOT + StationBook.STALE_STATION_MILLIS, "CQ N2DEF FN20"), ME, true);
        assertEquals(2, book.cqQueueRecords().size());
        book.update(rx(SLOT + StationBook.STALE_STATION_MILLIS + 1L, "CQ N2DEF FN20"), ME, true);
        assertEquals(Arrays.asList("N2DEF"), book.cqQueueRecords().stream().map(r -> r.callsign).toList());

        // A new band starts with empty queues; switching mode brings back that mode's stations only.
        book.setActiveBand(RadioBand.fromFrequency(14_074_000L));
        assertTrue(book.cqQueueRecords().isEmpty());
        book.setActiveMode(DigitalMode.FT4);
        assertNull(book.stationForCallsign("N2DEF"));
        book.setActiveMode(DigitalMode.FT8);
        assertEquals("N2DEF", book.stationForCallsign("n2def").callsign);
        assertTrue(book.cqQueueRecords().isEmpty());
    }
}
