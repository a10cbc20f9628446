/*
 * Runs a fixed park search against the database passed to execute and returns the rows as a list
 * of PotaPark objects. The search parameters come from the fields set at construction, and the
 * prepared statement is closed whether reading succeeds or fails.
 */
package unnamed;

import java.util.ArrayList;

public final class ParkSearchQuery implements Executable {
    public final String reference;
    public final long generation;
    public final int limit;

    public ParkSearchQuery(int limit, long generation, String reference) {
        this.generation = generation;
        this.reference = reference;
        this.limit = limit;
    }

    @Override
    public final Object execute(Object receiver) {
        try {
            Database store = (Database) receiver;
            String searchReference = reference;
            long generation = this.generation;
            int limit = this.limit;
            // Matches parks of one generation whose reference or name contains the text, ignoring
            // case. Ranking puts an exact reference first, references that start with the text
            // next, and all others last, sorted by reference within each rank. So K-0001 lists
            // K-0001, then K-00010, then the rest.
            String sql = "SELECT * FROM pota_parks WHERE generation = ? AND (reference LIKE '%' || ? || '%' COLLATE NOCASE OR name LIKE '%' || ? || '%' COLLATE NOCASE) ORDER BY CASE WHEN reference = ? THEN 0 WHEN reference LIKE ? || '%' THEN 1 ELSE 2 END, reference LIMIT ?";
            SqlStatement statement = store.prepare(sql);
            try {
                // Parameter 1 is the generation, 2 to 5 all take the same search text for the two
                // contains tests and the two ranking tests, and 6 caps the number of rows.
                statement.bind(1, generation);
                statement.bind(2, searchReference);
                statement.bind(3, searchReference);
                statement.bind(4, searchReference);
                statement.bind(5, searchReference);
                statement.bind(6, limit);

                // Column positions are looked up by name once, before the loop, so each row is
                // read by position.
                int generationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                int referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                int nameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                int locationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "location");
                int latitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                int longitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");

                ArrayList list = new ArrayList();
                while (statement.moveToNext()) {
                    long generationValue = statement.getLong(generationIndex);
                    // Text columns turn SQL NULL into null, while generation and the coordinates
                    // are read directly as numbers.
                    String referenceValue = statement.isNull(referenceIndex) ? null : statement.getString(referenceIndex);
                    String nameValue = statement.isNull(nameIndex) ? null : statement.getString(nameIndex);
                    String locationValue = statement.isNull(locationIndex) ? null : statement.getString(locationIndex);
                    double latitudeValue = statement.getDouble(latitudeIndex);
                    double longitudeValue = statement.getDouble(longitudeIndex);
                    list.add(new PotaPark(generationValue, referenceValue, nameValue, locationValue, latitudeValue, longitudeValue));
                }
                return list;
            } finally {
                statement.close();
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, goes through rethrow unchanged, so execute needs no
            // throws clause.
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions through without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
