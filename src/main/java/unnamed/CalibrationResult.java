package unnamed;

import java.util.Locale;

/**
 * Outcome of a receive-level calibration: the radio's level before and after, how many
 * measurements the search took, and the measurement that confirmed the final level (its peak as
 * ratio and its average level as fraction of full scale).
 */
public final class CalibrationResult {
    public final int previousLevel;
    public final int level;
    public final int iterations;
    public final SampleStats confirmation;

    public CalibrationResult(int previousLevel, int level, int iterations, SampleStats confirmation) {
        this.previousLevel = previousLevel;
        this.level = level;
        this.iterations = iterations;
        this.confirmation = confirmation;
    }

    /** The status line shown once calibration finishes, e.g. "USB receive audio level 42 (was 50) · peak 71% · level 8.2% · 5 measurements". */
    public String describe() {
        StringBuilder text = new StringBuilder("USB receive audio level ").append(level);
        if (previousLevel != level) {
            text.append(" (was ").append(previousLevel).append(')');
        }
        if (confirmation != null) {
            text.append(String.format(Locale.US, " \u00b7 peak %.0f%% \u00b7 level %.1f%%",
                    confirmation.ratio * 100.0d, confirmation.fraction * 100.0d));
        }
        text.append(" \u00b7 ").append(iterations).append(iterations == 1 ? " measurement" : " measurements");
        return text.toString();
    }
}
