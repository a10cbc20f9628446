package unnamed;

/**
 * One row of PRAGMA foreign_key_list: a column pair of the foreign key constraint id, at position
 * seq within it. Rows sort by constraint, then position, so a constraint's columns come out in
 * declaration order.
 */
public final class MemberRow implements Comparable<MemberRow> {
    public final int id;
    public final int sequence;
    public final String fromColumn;
    public final String toColumn;

    public MemberRow(int id, int sequence, String fromColumn, String toColumn) {
        this.id = id;
        this.sequence = sequence;
        this.fromColumn = fromColumn;
        this.toColumn = toColumn;
    }

    @Override
    public int compareTo(MemberRow other) {
        int byId = Integer.compare(id, other.id);
        return byId != 0 ? byId : Integer.compare(sequence, other.sequence);
    }
}
