/*
 * Holds an immutable estimate of QSO completion likelihood, normalized in the constructor. It
 * renders the estimate as a one-sentence summary, a multi-line breakdown or a short percent label.
 * When available is false, each of the three text methods returns a fixed placeholder instead of
 * the numbers, as EMPTY does.
 */
package unnamed;

import java.util.Locale;

public final class QsoLikelihood {
    /**
     * Shared unavailable instance; its confidence level of 1 is also the value the constructor
     * substitutes for 0.
     */
    public static final QsoLikelihood EMPTY =
            new QsoLikelihood(false, 0, 0, 1, 0, 0, 0, "");

    public final boolean available;
    public final int lowerBound;
    public final int likelihoodPercent;
    public final int confidenceLevel;
    public final int rfPathPercent;
    public final int liveLinkPercent;
    public final int operatorPercent;
    public final String evidence;

    public QsoLikelihood(boolean available, int lowerBound,
            int likelihoodPercent, int confidenceLevel, int rfPathPercent,
            int liveLinkPercent, int operatorPercent, String evidence) {
        this.available = available;
        // Each percent field, including lowerBound, is clamped to 0..100, so 130 becomes 100 and
        // -5 becomes 0.
        this.lowerBound = Math.max(0, Math.min(100, lowerBound));
        this.likelihoodPercent =
                Math.max(0, Math.min(100, likelihoodPercent));
        // Only 0 is replaced (by 1); every other level, negatives included, is kept as given and
        // later passed to CodeUtils.priorityName.
        this.confidenceLevel = confidenceLevel == 0 ? 1 : confidenceLevel;
        this.rfPathPercent = Math.max(0, Math.min(100, rfPathPercent));
        this.liveLinkPercent =
                Math.max(0, Math.min(100, liveLinkPercent));
        this.operatorPercent =
                Math.max(0, Math.min(100, operatorPercent));
        this.evidence = OperatorUtils.trimOrEmpty(evidence);
    }

    public final String describe() {
        if (!available) return "QSO completion likelihood unavailable.";
        // Locale.US keeps the lowercased confidence name independent of the device locale; the
        // final number and suffix are appended through CodeUtils.appendIntAndString on the partly
        // built builder.
        return CodeUtils.appendIntAndString(new StringBuilder()
                .append("Estimated QSO completion likelihood approximately ")
                .append(likelihoodPercent)
                .append(" percent; ")
                .append(CodeUtils.priorityName(confidenceLevel)
                        .toLowerCase(Locale.US))
                .append(" confidence. RF path ")
                .append(rfPathPercent)
                .append(" percent, live link ")
                .append(liveLinkPercent)
                .append(" percent, operator and exchange "), operatorPercent,
                " percent.");
    }

    public final String describeDetailed() {
        if (!available) return "QSO completion likelihood unavailable.";
        // Commas in evidence become line breaks, so "a,b" prints as a and then b on its own line;
        // lowerBound is never shown.
        return "QSO likelihood  ≈" + likelihoodPercent + "%\n" +
                CodeUtils.priorityName(confidenceLevel)
                        .toLowerCase(Locale.US) +
                " confidence · estimate, not a guarantee\n" +
                "RF path support  " + rfPathPercent + "%\n" +
                "Live link evidence  " + liveLinkPercent + "%\n" +
                "Operator / exchange  " + operatorPercent + "%\n\n" +
                evidence.replace(",", "\n");
    }

    /**
     * Yields the likelihood followed by "%" (for example "72%"), or an em dash when unavailable.
     */
    public final String percentText() {
        return available
                ? CodeUtils.appendIntAndString(new StringBuilder(),
                        likelihoodPercent, "%")
                : "—";
    }
}
