/*
 * Immutable record of one upload: session, owner, status, summary, label, detail, start and update
 * times, and attempt count. The five-argument constructor starts a receipt as PENDING, with empty
 * summary and detail and zero attempts. copyWith returns a new receipt with new attempts, update
 * time, status and summary. It keeps the session, owner, label, detail and start time.
 */
package unnamed;

/** Immutable record of an upload's identity, status and timing; the summary is capped at 240 characters. */
public final class LotwReceipt {
    public final String sessionId;
    public final String ownerId;
    public final String status;
    public final String summary;
    public final String label;
    public final String detail;
    public final long startedAt;
    public final long updatedAt;
    public final int attempts;

    public LotwReceipt(final String sessionId,
                       final String ownerId,
                       final String status,
                       final String summary,
                       final long startedAt,
                       final long updatedAt,
                       final int attempts,
                       final String label,
                       final String detail) {
        this.sessionId = sessionId;
        this.ownerId = ownerId;
        this.status = status;
        // Longer summaries are cut to their first 240 characters. A null summary throws here,
        // which copyWith avoids by passing an empty string instead.
        this.summary = summary.length() > 240 ? summary.substring(0, 240) : summary;
        this.label = label;
        this.detail = detail;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.attempts = attempts;
    }

    public LotwReceipt copyWith(final int attempts, final long updatedAt,
                                 final String status, final String summary) {
        return new LotwReceipt(sessionId, ownerId, status,
                summary == null ? "" : summary, startedAt, updatedAt, attempts,
                label, detail);
    }

    public LotwReceipt(final long startedAt,
                       final long updatedAt,
                       final String sessionId,
                       final String ownerId,
                       final String label) {
        this(sessionId, ownerId, "PENDING", "", startedAt, updatedAt, 0, label, "");
    }
}
