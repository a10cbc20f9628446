package unnamed;

/**
 * A number with its payload. A match check gives its status (1 new, 2 duplicate, 3 several
 * matches, 4 id held by another QSO) and the matching record; an import partition gives the
 * duplicate count and the list of records to import.
 */
public final class QsoLoadResult {
    public final int status;
    public final Object value;
    public final int duplicates;
    public final Object imported;

    public QsoLoadResult(int status, Object value) {
        this.status = status;
        this.value = value;
        this.duplicates = status;
        this.imported = value;
    }
}
