/*
 * Immutable status value with a message, a state and a count; in both constructor branches,
 * expectedState and attempts repeat state and count.
 */
package unnamed;

public final class StatusRecord2 {
    public final int count;
    public final String message;
    public final QsoState state;
    // The pending-message names: the state the reply is expected in and how often it was sent.
    public final QsoState expectedState;
    public final int attempts;

    public StatusRecord2(String value, QsoState state, int count, int compatibility) {
        // Compatibility 1 stores the arguments as given, nulls included. Any other value turns a
        // null message into an empty string and a null state into QsoState.IDLE.
        switch (compatibility) {
            case 1:
                this.message = value;
                this.state = state;
                this.count = count;
                this.expectedState = this.state;
                this.attempts = this.count;
                return;
            default:
                this.message = value == null ? "" : value;
                this.state = state == null ? QsoState.IDLE : state;
                this.count = count;
                this.expectedState = this.state;
                this.attempts = this.count;
                return;
        }
    }
}
