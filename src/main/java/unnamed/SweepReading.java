/*
 * An immutable SWR and power sample at one frequency, with a text form. The constructor rejects
 * invalid metadata and, when hasReading is set, missing or out-of-range values; createdAtMillis is
 * checked but not stored. describe formats the frequency in MHz and adds either the values or a
 * no-reading note.
 */
package unnamed;

import java.util.Locale;

/** One SWR/power reading of an antenna sweep. */
public final class SweepReading {
    public final long frequencyHz;
    public final Double swr;
    public final Double power;
    public final boolean hasReading;
    public final int attempt;
    public final String note;

    public SweepReading(long frequencyHz, long createdAtMillis, Double swr, Double power,
    boolean hasReading, int attempt, String note) {

        // Frequency and creation time must be positive and attempt must be 1 or 2; for example,
        // attempt 3 is rejected.
        if (frequencyHz <= 0L || createdAtMillis <= 0L || attempt < 1 || attempt > 2) {
            RemoteDataLoader.throwIllegalMessage("SWR sweep reading metadata is invalid.");
            // If throwIllegalMessage ever returned, throwing null would raise a
            // NullPointerException instead.
            throw null;
        }

        // Checked only when hasReading is set, so a sample without a reading may have null values.
        // SWR must be at least 1.0, while power 0.0 passes: SWR 1.5 with 0.0 W is accepted.
        if (hasReading && (swr == null || !Double.isFinite(swr) || swr < 1.0
        || power == null || !Double.isFinite(power) || power < 0.0)) {

             RemoteDataLoader.throwIllegalMessage("A valid sweep reading requires SWR and power.");
             throw null;
        }

        this.frequencyHz = frequencyHz;

        this.swr = swr;

        this.power = power;

        this.hasReading = hasReading;

        this.attempt = attempt;

        // A null note becomes empty, which lets describe call isEmpty on it directly.
        this.note = note == null ? "" : note.trim();
    }

    public final String describe() {
        // For example, 14074000 Hz becomes "14.074000 MHz".
        String summary = String.format(Locale.US,
        "%.6f MHz", Double.valueOf(this.frequencyHz / 1_000_000.0));

        boolean readingStatus = this.hasReading;

        if (!readingStatus) {
            StringBuilder builder = CodeUtils.buildTwo(summary, " · no valid reading");

            String diagnostic = this.note;

            // The note is appended only when it is non-empty.
            return builder.append(!diagnostic.isEmpty() ? " · ".concat(diagnostic) : "").toString();
        }

        String retrySuffix = this.attempt > 1 ? " · retry" : "";

        // For example, SWR 1.35 and 10 W on attempt 2 gives "14.074000 MHz · SWR 1.35 · 10.00 W ·
        // retry".
        return String.format(Locale.US,"%s · SWR %.2f · %.2f W%s",
        summary, this.swr, this.power, retrySuffix);
    }
}
