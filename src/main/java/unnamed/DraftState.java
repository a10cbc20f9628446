package unnamed;

/**
 * Text of the QSO entry not yet logged. It is read and written under this object's monitor;
 * deleting a QSO clears it so a stale draft is not logged afterwards.
 */
public final class DraftState {
    public String pendingText = "";

    public final synchronized void update(String text) {
        pendingText = text == null ? "" : text;
    }

    public final synchronized String current() {
        return pendingText;
    }
}
