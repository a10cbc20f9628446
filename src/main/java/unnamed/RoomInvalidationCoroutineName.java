/*
 * Context element whose instances all equal one another, share one fixed hash code and print as a
 * fixed coroutine name.
 */
package unnamed;

public final class RoomInvalidationCoroutineName extends AbstractContextElement {

    public static final ClubLogClient Key = new ClubLogClient(16);

    public RoomInvalidationCoroutineName(ContextKey key) {
        super(key);
    }

    @Override
    public final boolean equals(Object obj) {
        // Any two instances compare equal, which matches the constant hash code below.
        return this == obj || (obj instanceof RoomInvalidationCoroutineName);
    }

    @Override
    public final int hashCode() {
        return 1115242006;
    }

    @Override
    public final String toString() {
        return "CoroutineName(Room Invalidation Tracker Refresh)";
    }

}
