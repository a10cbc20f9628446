/*
 * Plain mutable holder for a row count, a timestamp and an error count.
 */
package unnamed;

public final class ClubLogCounts {
    public int rows;
    public long timestamp;
    public int errors;

}
