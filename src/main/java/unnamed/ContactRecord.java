package unnamed;

/**
 * Immutable value object representing one in-memory contact record.
 *
 * <p>The {@code raw} notes are stored truncated to 240 characters.
 */
public class ContactRecord
{
    public final String raw;
    public final long endedAt;
    public final String extra;
    public final String name;
    public final long startedAt;
    public final String key;
    public final String source;
    public final String tag;
    // Upload receipts read the same values by their own names: the QSO key, the station call, the
    // receipt status and its reason, the ADIF sent and when the receipt last changed.
    public final String qsoKey;
    public final String sessionKey;
    public final String callsign;
    public final String status;
    public final String statusReason;
    public final String truncatedNote;
    public final String adif;
    public final String remoteId;
    public final long updatedAtMs;

    /**
     * rawNotes must not be null, because length() is called on it. Notes longer than 240 chars are
     * cut; for example, 300 chars become the first 240.
     */
    public ContactRecord(
        final String key,
        final String name,
        final String source,
        final String rawNotes,
        final long startedAt,
        final long endedAt,
        final String tag,
        final String extra
    ) {
        this.key = key;
        this.name = name;
        this.source = source;
        // maximum note length = 240
        this.raw =
                rawNotes.length() > 240
                        ? rawNotes.substring(0, 240)
                        : rawNotes;
        this.tag = tag;
        this.extra = extra;
        this.startedAt = startedAt;
        this.endedAt = endedAt;
        this.qsoKey = key;
        this.sessionKey = name;
        this.callsign = name;
        this.status = source;
        this.statusReason = this.raw;
        this.truncatedNote = this.raw;
        this.adif = tag;
        this.remoteId = extra;
        this.updatedAtMs = endedAt;
    }

    // --- Mutation helpers ------------------------------------------------

    public ContactRecord withSourceEndNote(
        final long newEndedAtMs,
        final String newSource,
        final String newRawNotes
    ) {
        // A null note becomes "" so the constructor's length check does not throw.
        final String safeRaw =
                newRawNotes == null
                        ? ""
                        : newRawNotes;
        return new ContactRecord(
                this.key,
                this.name,
                newSource,
                safeRaw,
                this.startedAt,
                newEndedAtMs,
                this.tag,
                this.extra
        );
    }

    /**
     * Reuses raw as stored, which is already at most 240 chars.
     */
    public ContactRecord withEndAndTag(
        final long newEndedAtMs,
        final String newTag
    ) {
        return new ContactRecord(
                this.key,
                this.name,
                this.source,
                this.raw,
                this.startedAt,
                newEndedAtMs,
                newTag,
                this.extra
        );
    }

    /** The receipt with a new status and reason, changed at updatedAtMs. */
    public ContactRecord withStatus(final long updatedAtMs, final String status, final String reason) {
        return withSourceEndNote(updatedAtMs, status, reason);
    }

    /** The receipt carrying the ADIF built for it, changed at updatedAtMs. */
    public ContactRecord withAdif(final long updatedAtMs, final String adif) {
        return withEndAndTag(updatedAtMs, adif);
    }
}
