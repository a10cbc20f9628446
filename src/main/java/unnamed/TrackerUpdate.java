package unnamed;

import java.util.List;

/**
 * What one decode batch changed in the station tracker: the tracker revision after it, the calls
 * heard for the first time, the calls that called us, and the watched calls heard (not ignored
 * and not yet worked).
 */
public final class TrackerUpdate {
    public final long revision;
    public final List added;
    public final List callers;
    public final List watched;

    public TrackerUpdate(long revision, List added, List callers, List watched) {
        this.revision = revision;
        this.added = added;
        this.callers = callers;
        this.watched = watched;
    }

    public boolean hasWatched() {
        return !watched.isEmpty();
    }

    @Override
    public String toString() {
        return "TrackerUpdate(revision=" + revision + ", added=" + added.size() + ", callers="
                + callers.size() + ", watched=" + watched.size() + ")";
    }
}
