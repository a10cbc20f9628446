/*
 * Runs one summit lookup against the Database passed to execute and returns a list of SotaSummit
 * rows. Matching rows must have the given generation, must cover epochDay within their valid-from
 * and valid-to days, and must contain searchText in their reference or name, ignoring case.
 * Results rank an exact reference match first, then references that start with the text, then the
 * rest, each group ordered by reference and the whole capped at limit. The prepared statement is
 * closed whether reading succeeds or throws, and any throwable leaves execute unchecked.
 */
package unnamed;

import java.util.ArrayList;

public final class SummitSearch implements Executable {
    /**
     * Compared against both validity bounds, and both bounds are inclusive.
     */
    public final long epochDay;
    /**
     * Only rows with exactly this generation value are returned.
     */
    public final long generation;
    /**
     * Bound as the SQL LIMIT on returned rows.
     */
    public final int limit;
    public final String searchText;

    public SummitSearch(long generation, long epochDay, String searchText, int limit) {
        this.generation = generation;
        this.epochDay = epochDay;
        this.searchText = searchText;
        this.limit = limit;
    }

    @Override
    public final Object execute(Object obj) {
        try {
            // Any input other than a Database throws ClassCastException, which is rethrown.
            Database db = (Database) obj;
            long generation = this.generation;
            long epochDay = this.epochDay;
            String searchText = this.searchText;
            int limit = this.limit;
            // With text "AB", a reference equal to "AB" ranks 0, one beginning "AB-" ranks 1, and
            // one matching only by name or mid-reference ranks 2. Percent or underscore characters
            // in the text act as LIKE wildcards.
            SqlStatement statement = db.prepare("SELECT * FROM sota_summits WHERE generation = ? AND validFromEpochDay <= ? AND validToEpochDay >= ? AND (reference LIKE '%' || ? || '%' COLLATE NOCASE OR name LIKE '%' || ? || '%' COLLATE NOCASE) ORDER BY CASE WHEN reference = ? THEN 0 WHEN reference LIKE ? || '%' THEN 1 ELSE 2 END, reference LIMIT ?");
            ArrayList arrayList;
            try {
                // Parameters follow placeholder order: epochDay fills both validity bounds, and
                // the text fills both substring patterns and both ranking tests.
                statement.bindLong(1, generation);
                statement.bindLong(2, epochDay);
                statement.bindLong(3, epochDay);
                statement.bindText(4, searchText);
                statement.bindText(5, searchText);
                statement.bindText(6, searchText);
                statement.bindText(7, searchText);
                statement.bindLong(8, limit);
                // Column indexes are looked up once by name before stepping rather than on every
                // row.
                int generationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                int referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                int associationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "association");
                int regionIndex = BelletoUtils.getColumnIndexOrThrow(statement, "region");
                int nameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                int altitudeMetresIndex = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeMetres");
                int altitudeFeetIndex = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeFeet");
                int latitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                int longitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                int pointsIndex = BelletoUtils.getColumnIndexOrThrow(statement, "points");
                int bonusPointsIndex = BelletoUtils.getColumnIndexOrThrow(statement, "bonusPoints");
                int validFromIndex = BelletoUtils.getColumnIndexOrThrow(statement, "validFromEpochDay");
                int validToIndex = BelletoUtils.getColumnIndexOrThrow(statement, "validToEpochDay");
                int activationCountIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activationCount");
                int activationDateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activationDate");
                int activationCallIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activationCall");
                arrayList = new ArrayList();
                while (statement.step()) {
                    long rowGeneration = statement.getLong(generationIndex);
                    // Text columns are checked with isNull so that SQL NULL becomes Java null,
                    // while numeric columns are read directly.
                    String reference = statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex);
                    String association = statement.isNull(associationIndex) ? null : statement.getText(associationIndex);
                    String region = statement.isNull(regionIndex) ? null : statement.getText(regionIndex);
                    String name = statement.isNull(nameIndex) ? null : statement.getText(nameIndex);
                    // Integer columns are read as long and narrowed with a cast, which keeps only
                    // the low 32 bits of a value outside int range.
                    int altitudeMetres = (int) statement.getLong(altitudeMetresIndex);
                    int altitudeFeet = (int) statement.getLong(altitudeFeetIndex);
                    double latitude = statement.getDouble(latitudeIndex);
                    double longitude = statement.getDouble(longitudeIndex);
                    int points = (int) statement.getLong(pointsIndex);
                    int bonusPoints = (int) statement.getLong(bonusPointsIndex);
                    long validFrom = statement.getLong(validFromIndex);
                    long validTo = statement.getLong(validToIndex);
                    int activationCount = (int) statement.getLong(activationCountIndex);
                    String activationDate = statement.isNull(activationDateIndex) ? null : statement.getText(activationDateIndex);
                    String activationCall = statement.isNull(activationCallIndex) ? null : statement.getText(activationCallIndex);
                    arrayList.add(new SotaSummit(rowGeneration, reference, association, region, name, altitudeMetres, altitudeFeet, latitude, longitude, points, bonusPoints, validFrom, validTo, activationCount, activationDate, activationCall));
                }
            } finally {
                // Closing in finally releases the statement even when binding or reading throws.
                statement.close();
            }
            // When no row matches, the result is an empty list, not null.
            return arrayList;
        } catch (Throwable undeclared$) {
            // Checked exceptions pass out of execute, whose signature declares none, by way of the
            // generic rethrow.
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable itself is thrown and no value is ever
        // returned. Callers write throw rethrow$(...) only to satisfy flow analysis.
        throw (T) thrown;
    }
}
