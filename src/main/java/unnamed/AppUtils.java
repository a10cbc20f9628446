package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The stored contacts of one activation session, in storage order. Null rows are skipped; the
     * session id is compared exactly, so callers pass it trimmed.
     */
    public static ArrayList<StoredContact> matchingSession(List stored, String sessionId) {
        ArrayList<StoredContact> matches = new ArrayList<>();
        if (stored == null) {
            return matches;
        }
        for (Object row : stored) {
            if (row instanceof StoredContact contact && sessionId.equals(contact.sessionId())) {
                matches.add(contact);
            }
        }
        return matches;
    }
}
