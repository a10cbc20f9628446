package unnamed;

/**
 * One operator interaction that the activity binding records: its kind (0 = a station action
 * chosen in the station-details dialog) and when it happened.
 */
public final class UserInteraction {
    public final int kind;
    public final long timeMillis;

    public UserInteraction(int kind) {
        this.kind = kind;
        this.timeMillis = Clock.nowMs();
    }
}
