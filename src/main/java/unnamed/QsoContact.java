package unnamed;

/**
 * Where a QSO session stood when a message was prepared: its sequence and generation. Equal
 * positions mean nothing changed in between, so the prepared message is still current.
 */
public final class QsoContact {
    public final long sequence;
    public final long generation;
    public final long timestamp;

    public QsoContact(long sequence, long generation) {
        this.sequence = sequence;
        this.generation = generation;
        // The sequence is the session's time-ordered step stamp.
        this.timestamp = sequence;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QsoContact)) {
            return false;
        }
        QsoContact that = (QsoContact) other;
        return sequence == that.sequence && generation == that.generation;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(sequence) + Long.hashCode(generation);
    }
}
