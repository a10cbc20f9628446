package unnamed;

/**
 * Marks one running QSO deletion. The logbook's activeDeletion holds it while the deletion
 * runs and is cleared only by the deletion that holds this same token, so the tokens are
 * compared by identity.
 */
public final class DeletionToken {
    public final QsoEntry qso;

    public DeletionToken(QsoEntry qso) {
        this.qso = qso;
    }
}
