package unnamed;

/**
 * A query with its arguments kept by position (1-based, as SQLite numbers them): the SQL text as
 * label, and for each position the kind of value bound (1 long, 2 double, 3 text, 4 blob, 5 null)
 * with the value in the matching array.
 */
public final class CatalogData {
    public final String label;
    public final int[] types;
    public final long[] longs;
    public final double[] doubles;
    public final String[] strings;
    public final byte[][] blobs;

    public CatalogData(String sql, int argumentCount) {
        this.label = sql;
        int size = argumentCount + 1;
        this.types = new int[size];
        this.longs = new long[size];
        this.doubles = new double[size];
        this.strings = new String[size];
        this.blobs = new byte[size][];
    }
}
