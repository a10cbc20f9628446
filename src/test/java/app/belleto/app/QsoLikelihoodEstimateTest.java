/*
 * Checks the QSO estimate from Operator.estimate: each test builds one station summary with
 * heard(), passes it with band B20 and the fixed NOW, then reads the estimate's component
 * percentages, overall likelihood, confidence level and lower bound.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Band;
import unnamed.CallType;
import unnamed.FtMode;
import unnamed.MessageType;
import unnamed.Operator;
import unnamed.QsoLikelihood;
import unnamed.SpotSummary;

/** The QSO completion estimate that the likelihood tracker records for a selected station. */
public class QsoLikelihoodEstimateTest {
    private static final long NOW = 1_700_000_000_000L;

    /**
     * Builds a 20 m FT8 summary for K1ABC where only SNR, heard time, call category, message type
     * and decode count vary; heardAt fills both time fields.
     */
    private static SpotSummary heard(double snr, long heardAt, CallType category, MessageType type, int decodes) {
        return new SpotSummary("K1ABC", heardAt, Band.B20, category, FtMode.FT8, snr, 0.0, 0, "", "", type, "",
                "", "", decodes, 0, 0.0, 0.0, false, false, false, false, null, heardAt, null, 0);
    }

    @Test
    public void aStrongFreshCqWithManyDecodesIsLikelyWithHighConfidence() {
        // Heard at NOW on the band being estimated, so the station's age is zero.
        QsoLikelihood estimate = Operator.estimate(heard(10.0, NOW, CallType.CQ, MessageType.CQ, 6), Band.B20, null, NOW);
        assertTrue(estimate.available);
        assertEquals(95, estimate.rfPathPercent);
        assertEquals(90, estimate.liveLinkPercent);
        assertEquals(70, estimate.operatorPercent);
        assertEquals(60, estimate.likelihoodPercent);
        assertEquals(3, estimate.confidenceLevel);
        assertEquals(50, estimate.lowerBound);
    }

    @Test
    public void aWeakStaleStationIsUnlikelyAndItsBoundsClamp() {
        // Heard ten minutes ago at -30 dB (below the -24 dB floor), once, not calling CQ.
        QsoLikelihood estimate = Operator.estimate(heard(-30.0, NOW - 600_000L, CallType.OTHER, MessageType.OTHER, 1),
                Band.B20, null, NOW);
        assertEquals(10, estimate.rfPathPercent);
        assertEquals(10, estimate.liveLinkPercent);
        assertEquals(50, estimate.operatorPercent);
        assertEquals(1, estimate.confidenceLevel);
        // The lower bound reads 0 here: with this little evidence it clamps rather than going
        // negative.
        assertEquals(0, estimate.lowerBound);
    }

    @Test
    public void noSummaryGivesNoEstimate() {
        // A null summary yields an estimate marked unavailable instead of an exception.
        assertFalse(Operator.estimate(null, Band.B20, null, NOW).available);
    }
}
