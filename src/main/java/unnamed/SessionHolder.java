package unnamed;

/**
 * Hands the activity's UI session to the stores and panels built before the runtime is attached;
 * they reach it through here for their warnings and dialogs, so a later session takes over
 * without rebuilding them.
 */
public final class SessionHolder {
    public volatile ActivityBinding session;
    // As the activity's TX session holder (txSession.holder), the status panel also reads the TX
    // session's state and the last transmission's slack before its slot deadline, in ms
    // (Long.MAX_VALUE while there has been none).
    public volatile ConnectionState state = ConnectionState.DISCONNECTED;
    public volatile long txMarginMs = Long.MAX_VALUE;

    public SessionHolder(ActivityBinding session) {
        this.session = session;
    }
}
