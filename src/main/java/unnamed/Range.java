/*
 * Mutable holder of a start and end position with visible and active flags.
 */
package unnamed;

public final class Range {
    public int start;

    public int end;

    public boolean visible;

    public boolean active;
}
