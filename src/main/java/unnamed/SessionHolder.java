package unnamed;

/**
 * Hands the activity's UI session to the stores and panels built before the runtime is attached;
 * they reach it through here for their warnings and dialogs, so a later session takes over
 * without rebuilding them.
 */
public final class SessionHolder {
    public volatile ActivityBinding session;

    public SessionHolder(ActivityBinding session) {
        this.session = session;
    }
}
