package unnamed;

import java.util.Locale;

/** Immutable spot record. */
public final class SpotRecord8 {

    public final String callSign;
    public final long frequencyHz;
    public final long timestampMillis;
    public final String mode;
    public final String grid;
    public final String prefix;
    public final String note;
    public final OperatorId source;
    public final double score;
    public final boolean verified;
    public final boolean active;
    public final int count;
    public final long expiresAt;
    public final boolean spotted;
    public final boolean deleted;
    // The hunter reads the same values under these names: the call, the end of the station's
    // reply window toward our call (0 when it has not called us) and the SOTA reference that
    // goes with the POTA one (grid) into the QSO's exchange note.
    public final String call;
    public final long theyCalledAt;
    public final String noteDetail;

    public SpotRecord8(
            String callSign,
            long frequencyHz,
            long timestampMillis,
            String mode,
            String grid,
            String prefix,
            String note,
            OperatorId source,
            double score,
            boolean verified,
            boolean active,
            int count,
            long expiresAt,
            boolean spotted,
            boolean deleted) {
        // Callsign, mode and prefix are trimmed and upper-cased with Locale.US, so the result does
        // not depend on the device locale. Null becomes "".
        this.callSign = callSign == null
                ? ""
                : callSign.trim().toUpperCase(Locale.US);
        this.frequencyHz = frequencyHz;
        this.timestampMillis = timestampMillis;
        this.mode = mode == null
                ? ""
                : mode.trim().toUpperCase(Locale.US);
        this.grid = OperatorUtils.normalizeCallsigns(grid);
        this.prefix = prefix == null
                ? ""
                : prefix.trim().toUpperCase(Locale.US);
        // The note is kept untrimmed. Only null is replaced, with "".
        this.note = note == null ? "" : note;
        this.source = source;
        this.score = score;
        this.verified = verified;
        this.active = active;
        // A negative count is clamped to 0.
        this.count = Math.max(0, count);
        this.expiresAt = expiresAt;
        this.spotted = spotted;
        this.deleted = deleted;
        this.call = this.callSign;
        this.theyCalledAt = expiresAt;
        this.noteDetail = this.prefix;
    }
}
