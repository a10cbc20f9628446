/*
 * Feeds decoder output rows to Ft8Parser.parseSpots, using a fixed slot start and FT8, and checks
 * the Candidate list it returns. The tests cover the fields read from each message and ordering by
 * dt. They also cover the heard timestamp, even/odd parity, and splitting of compound messages.
 * Finally they cover the tier and confidence taken from the leading method token, and which
 * malformed or repeated rows are dropped. Most tests go through parse, which keeps only the spots
 * of the returned window.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import unnamed.CallType;
import unnamed.Candidate;
import unnamed.Ft8Parser;
import unnamed.FrameKind;
import unnamed.FtMode;
import unnamed.OperatorId;
import unnamed.SpotWindow;

/**
 * The decoder's rows ("method snr dt freq ~ message") as the receive path turns them into
 * decodes: who calls whom, the grid and report, when the decode was heard, and which rows are
 * not decodes at all.
 */
public class DecodeRowParsingTest {
    /**
     * Dividing 1 700 000 010 000 ms by the 15 000 ms FT8 period gives slot index 113 333 334, an
     * even number. That is why EVEN parity is expected here and ODD one period later.
     */
    private static final long SLOT = 1_700_000_010_000L; // an even FT8 slot (slot index is even)

    /**
     * Shortcut for tests that need only the decodes, not the rest of the window.
     */
    private static List<Candidate> parse(String rows) {
        return Ft8Parser.parseSpots(SLOT, FtMode.FT8, rows).spots;
    }

    @Test
    public void messagesAreReadIntoCallerTargetGridAndReport() {
        List<Candidate> decodes = parse(String.join("\n",
                "BP -10 0.20 1200 ~ CQ   W0SIM  EN34",
                "BP -12 -0.30 1500 ~ W0SIM K1ABC -12",
                "BP 3 0.10 1800 ~ W0SIM K1ABC RR73"));
        assertEquals(3, decodes.size());

        // Sorted by when they were heard: dt -0.30, then 0.10, then 0.20.
        Candidate cq = decodes.get(2);
        // The runs of spaces in the row come out as single spaces in the stored message.
        assertEquals("CQ W0SIM EN34", cq.message);
        assertEquals(CallType.CQ, cq.callType);
        assertEquals("W0SIM", cq.callsign);
        // A CQ has no addressee, so to stays null.
        assertNull(cq.to);
        assertEquals("EN34", cq.grid);
        assertEquals(1_200, cq.frequencyHz);
        assertEquals(-10.0, cq.snr, 0.0);

        Candidate report = decodes.get(0);
        // In W0SIM K1ABC -12 the first call is the one addressed and the second is the sender, so
        // callsign is K1ABC and to is W0SIM.
        assertEquals(CallType.DIRECTED, report.callType);
        assertEquals("K1ABC", report.callsign);
        assertEquals("W0SIM", report.to);
        assertEquals("-12", report.report);
        assertNull(report.grid);

        // A closing RR73 looks like a grid square but is not one.
        Candidate closing = decodes.get(1);
        assertEquals("K1ABC", closing.callsign);
        assertNull(closing.grid);
    }

    @Test
    public void aDecodeIsHeardAtTheSlotsEndPlusItsDtInTheSlotsPeriod() {
        Candidate early = parse("BP -12 -0.40 1500 ~ W0SIM K1ABC -12").get(0);
        // FT8's slot end: 79 symbols of 160 ms plus the slack, capped at 500 ms.
        assertEquals(SLOT + 500L - 400L, early.timestamp);
        assertEquals(OperatorId.EVEN, early.parity);
        // Starting one FT8 period later makes the slot index odd.
        Candidate odd = Ft8Parser.parseSpots(SLOT + 15_000L, FtMode.FT8,
                "BP -12 0.00 1500 ~ W0SIM K1ABC -12").spots.get(0);
        assertEquals(OperatorId.ODD, odd.parity);
    }

    @Test
    public void aFoxCompoundIsSplitIntoItsTwoExchanges() {
        // One sender, written in angle brackets, sends two exchanges separated by a semicolon.
        // Each exchange becomes its own candidate, with the sender's call moved into second place
        // and the brackets dropped.
        List<Candidate> decodes = parse("BP -8 0.10 900 ~ K1ABC RR73; W9XYZ <W0SIM> -08");
        assertEquals(2, decodes.size());
        Candidate first = decodes.get(0);
        assertEquals("K1ABC W0SIM RR73", first.message);
        assertEquals("W0SIM", first.callsign);
        assertEquals("K1ABC", first.to);
        // RR73 is a closing, not a signal report, so report stays null.
        assertNull(first.report);
        Candidate second = decodes.get(1);
        assertEquals("W9XYZ W0SIM -08", second.message);
        assertEquals("W9XYZ", second.to);
        assertEquals("-08", second.report);
        assertEquals(CallType.DIRECTED, second.callType);
    }

    @Test
    public void theMethodSetsTheTierAndConfidence() {
        List<Candidate> decodes = parse(String.join("\n",
                "-10 0.20 1200 ~ CQ W0SIM EN34",
                "AP -20 0.20 1300 ~ CQ K1ABC FN42",
                "BP C=0.4 -15 0.20 1400 ~ CQ W9XYZ EN52",
                "ZZ -15 0.20 1600 ~ CQ N0XYZ EN10"));
        // A row with no method token is read as BP at full confidence, which does not count as
        // suspect.
        assertEquals(FrameKind.BP, decodes.get(0).tier);
        assertEquals(1.0, decodes.get(0).confidence, 0.0);
        assertFalse(decodes.get(0).isSuspect());
        assertEquals(FrameKind.AP, decodes.get(1).tier);
        // An AP row gets confidence 0.62 and counts as suspect. A C= field sets the confidence
        // directly even on a BP row, and 0.4 is also suspect.
        assertEquals(0.62, decodes.get(1).confidence, 1e-9);
        assertTrue(decodes.get(1).isSuspect());
        assertEquals(0.4, decodes.get(2).confidence, 1e-9);
        assertTrue(decodes.get(2).isSuspect());
        // An unrecognised method token still yields a decode, tagged UNKNOWN.
        assertEquals(FrameKind.UNKNOWN, decodes.get(3).tier);
    }

    @Test
    public void rowsThatAreNotDecodesAreSkipped() {
        // These rows are dropped: the comment line, the row missing its frequency, the NaN and
        // non-numeric dt, the blank message, and the decoder's error text. That leaves the two
        // well-formed CQ W0SIM EN34 rows.
        SpotWindow window = Ft8Parser.parseSpots(SLOT, FtMode.FT8, String.join("\n",
                "# decoder jt9 depth 2",
                "BP -10 0.20 ~ CQ W0SIM EN34",
                "BP -10 NaN 1200 ~ CQ W0SIM EN34",
                "BP -10 x 1200 ~ CQ W0SIM EN34",
                "BP -10 0.20 1200 ~    ",
                "BP -10 0.20 1200 ~ Decode message error 7",
                "BP -10 0.20 1200 ~ CQ W0SIM EN34",
                "BP -14 0.30 1210 ~ CQ W0SIM EN34"));
        // Only the first of two rows with the same message is kept.
        assertEquals(1, window.spots.size());
        // The -10 dB copy is kept and the -14 dB copy is dropped.
        assertEquals(-10.0, window.spots.get(0).snr, 0.0);
        // Null input gives an empty window rather than an exception.
        assertTrue(Ft8Parser.parseSpots(SLOT, FtMode.FT8, null).spots.isEmpty());
    }
}
