/*
 * Value object wrapping one BackEventData; two instances are equal when their events match under
 * BelletoUtils.objectsEqual.
 */
package unnamed;

public final class InProgressState {

    public final BackEventData event;


    public InProgressState(BackEventData event) {
        this.event = event;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && InProgressState.class == other.getClass()) {
            InProgressState that = (InProgressState) other;
            return BelletoUtils.objectsEqual(this.event, that.event);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Calls event.hashCode() directly, so a null event throws NullPointerException here.
        return this.event.hashCode() - 31;
    }

    @Override
    public final String toString() {
        // direction is printed as a fixed -1; the class has no such field.
        return "InProgress(latestEvent=" + this.event + ", direction=-1)";
    }
}
