package unnamed;

import java.util.Locale;

/**
 * The per-station QSO completion estimate that the likelihood tracker follows
 * (ReceiveHostAdapter.trackLikelihood; OperatorUtils.estimateChance hands on to it). A plain
 * model built only from what the queue's summary of the station holds:
 * - RF path: the station's last SNR, linear from -24 dB (10%) to +10 dB (95%);
 * - live link: the age of its last decode, 90% within one slot of its mode, falling linearly to
 *   10% at ten minutes, 10 more when its last message was a directed call rather than a CQ;
 * - operator: 70% while it is calling CQ, else 50%.
 * The likelihood is the product of the three parts; confidence is 1, 2 or 3 for 1, 3+ or 6+
 * decodes, and the lower bound lies 30/confidence below the likelihood. No summary, no estimate.
 */
public final class Operator {

    private Operator() {
    }

    public static QsoLikelihood estimate(SpotSummary summary, Band band, PredictionContext context, long now) {
        if (summary == null) {
            return QsoLikelihood.EMPTY;
        }
        double snr = Math.max(-24.0, Math.min(10.0, summary.snr));
        int rfPath = (int) Math.round(10.0 + (snr + 24.0) * 85.0 / 34.0);

        long ageMillis = Math.max(0L, now - summary.lastHeard);
        long slotMillis = summary.mode == null ? 15_000L : summary.mode.slotMs;
        int liveLink;
        if (ageMillis <= slotMillis) {
            liveLink = 90;
        } else if (ageMillis >= 600_000L || slotMillis >= 600_000L) {
            liveLink = 10;
        } else {
            liveLink = (int) Math.round(90.0 - (ageMillis - slotMillis) * 80.0 / (600_000L - slotMillis));
        }
        boolean cq = summary.category == CallType.CQ || summary.messageType == MessageType.CQ;
        boolean calledUs = !cq && summary.category == CallType.DIRECTED;
        if (calledUs) {
            liveLink = Math.min(100, liveLink + 10);
        }
        int operator = cq ? 70 : 50;

        int likelihood = (int) Math.round(rfPath * (double) liveLink * operator / 10000.0);
        int decodes = summary.heardCount;
        int confidence = decodes >= 6 ? 3 : decodes >= 3 ? 2 : 1;
        String evidence = String.format(Locale.US, "snr=%+d age=%ds", Math.round(summary.snr), ageMillis / 1000L)
                + (cq ? " cq" : calledUs ? " called" : "")
                + (band != null && summary.band != null && summary.band != band ? " band=" + summary.band.label : "");
        return new QsoLikelihood(true, likelihood - 30 / confidence, likelihood, confidence, rfPath, liveLink,
                operator, evidence);
    }
}
