package unnamed;

import java.util.List;

/**
 * Unmodifiable copies of a radio's three band lists (BandLists settings, session and cache), each
 * taken under the lists' monitor on its own.
 */
public final class ListSnapshot {
    public final List settings;
    public final List session;
    public final List cache;

    public ListSnapshot(List settings, List session, List cache) {
        this.settings = settings;
        this.session = session;
        this.cache = cache;
    }
}
