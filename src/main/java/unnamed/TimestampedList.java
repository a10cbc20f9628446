package unnamed;

import java.util.List;

/**
 * A copy of a journal's entries together with the journal version it was taken at, so a reader
 * can tell later whether the journal has changed since.
 */
public final class TimestampedList {
    public final long version;
    public final List<QsoRecord2> entries;

    public TimestampedList(long version, List<QsoRecord2> entries) {
        this.version = version;
        this.entries = entries;
    }
}
