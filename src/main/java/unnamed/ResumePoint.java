package unnamed;

/**
 * Where a Club Log history import goes on: the number of remote entries already imported, and
 * whether the history changed since the last attempt (then the offset is 0 and the import
 * rechecks from the start).
 */
public final class ResumePoint {
    public final int offset;
    public final boolean changed;

    public ResumePoint(int offset, boolean changed) {
        this.offset = offset;
        this.changed = changed;
    }
}
