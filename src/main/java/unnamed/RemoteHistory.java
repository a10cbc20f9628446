package unnamed;

import java.util.List;

/**
 * The Club Log history as fetched for an import: the remote QSO entries in the order the server
 * gave them. The import fingerprints this list and resumes by offset into it.
 */
public final class RemoteHistory {
    public final List entries;

    public RemoteHistory(List entries) {
        this.entries = entries;
    }
}
