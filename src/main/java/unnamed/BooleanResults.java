/*
 * Holds shared StatusState constants for true and false, built from 1 and 0.
 */
package unnamed;

public final class BooleanResults {
    public static final StatusState TRUE = new StatusState(1);
    public static final StatusState FALSE = new StatusState(0);
}
