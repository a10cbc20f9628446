package unnamed;

/**
 * Where a Club Log history import resumes: the record offset to start at, and whether a saved
 * non-zero offset was dropped because the download or the local session changed.
 */
public final class ImportStatus {
    public final int nextOffset;
    public final boolean restarted;

    public ImportStatus(int nextOffset, boolean restarted) {
        this.nextOffset = nextOffset;
        this.restarted = restarted;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImportStatus)) {
            return false;
        }
        ImportStatus status = (ImportStatus) other;
        return nextOffset == status.nextOffset && restarted == status.restarted;
    }

    @Override
    public int hashCode() {
        return nextOffset * 31 + (restarted ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ImportStatus(nextOffset=" + nextOffset + ", restarted=" + restarted + ")";
    }
}
