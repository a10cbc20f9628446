package unnamed;

import java.util.List;

/**
 * One index of a table as SQLite reports it (PRAGMA index_list and index_xinfo): its name, whether
 * it is unique, and its columns with their sort orders ("ASC" or "DESC"), in index order. Two
 * indices are equal when all of these are, except that any two names made by the schema generator
 * (prefix "index_") count as the same, since the generator and SQLite may spell them apart.
 */
public final class IndexInfo {
    /** Prefix of the index names the schema generator makes. */
    public static final String DEFAULT_PREFIX = "index_";

    public final String name;
    public final boolean unique;
    public final List<String> columns;
    public final List<String> orders;

    public IndexInfo(String name, boolean unique, List<String> columns, List<String> orders) {
        this.name = name;
        this.unique = unique;
        this.columns = columns;
        this.orders = orders;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IndexInfo)) return false;
        IndexInfo index = (IndexInfo) other;
        if (unique != index.unique || !columns.equals(index.columns) || !orders.equals(index.orders)) {
            return false;
        }
        if (name.startsWith(DEFAULT_PREFIX)) {
            return index.name.startsWith(DEFAULT_PREFIX);
        }
        return name.equals(index.name);
    }

    @Override
    public int hashCode() {
        int result = name.startsWith(DEFAULT_PREFIX) ? DEFAULT_PREFIX.hashCode() : name.hashCode();
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + columns.hashCode();
        return 31 * result + orders.hashCode();
    }

    @Override
    public String toString() {
        return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + ", orders=" + orders + '}';
    }
}
