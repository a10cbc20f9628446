/*
 * Outcome of a QSO write. A non-zero result code and a QSO are required, and the note is stored
 * trimmed, or empty when null.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Result of a durable QSO write, with an optional note. */
public final class WriteResult {
    public final boolean durable;
    public final int resultCode;
    public final QsoRecord2 qso;
    public final String note;

    public WriteResult(final int resultCode, @NonNull final QsoRecord2 qso) {
        // The short form uses an empty note and sets durable to false.
        this(resultCode, qso, "", false);
    }

    public WriteResult(final int resultCode, @NonNull final QsoRecord2 qso, @Nullable final String note, final boolean durable) {
        if (resultCode == 0 || qso == null) {
            Log2.error("Durable QSO result is incomplete.");
            throw null;
        }
        this.resultCode = resultCode;
        this.qso = qso;
        this.durable = durable;
        this.note = note == null ? "" : note.trim();
    }

    public final boolean isSuccess() {
        // Success depends only on the result code being 1. The durable flag is not consulted.
        return resultCode == RESULT_DURABLE;
    }

    private static final int RESULT_DURABLE = 1;
}
