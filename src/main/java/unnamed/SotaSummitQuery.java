/*
 * Runs one parameterized SQL query against a Database passed to execute and maps each matching
 * sota_summits row to a SotaSummit. The constructor captures the filter: generation, a validity
 * epoch day, a latitude range, and a longitude range with its mode. execute binds those values,
 * resolves column indices by name, then steps the statement and collects the results into a list.
 * The statement is closed in a finally block whether mapping succeeds or throws.
 */
package unnamed;

import java.util.ArrayList;

/** Repository query collaborator. */
public final class SotaSummitQuery implements Executable {
    public final long generation;
    public final long epochDay;
    public final double minLatitude;
    public final double maxLatitude;
    public final int longitudeMode;
    public final double minLongitude;
    public final double maxLongitude;

    /**
     * Stores the filter as given, with no range-order check; a minLatitude above maxLatitude
     * matches nothing through BETWEEN.
     */
    public SotaSummitQuery(double minLatitude, double maxLatitude,
                           double minLongitude, double maxLongitude,
                           int longitudeMode, long generation, long epochDay) {
        this.generation = generation;
        this.epochDay = epochDay;
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.longitudeMode = longitudeMode;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    @Override
    public Object execute(final Object raw) {
        Database w = (Database) raw;
        // longitudeMode 1 selects a longitude range that wraps across the antimeridian.
        final String sql = "SELECT * FROM sota_summits WHERE generation = ? "
                + "AND validFromEpochDay <= ? AND validToEpochDay >= ? "
                + "AND latitude BETWEEN ? AND ? AND "
                + "((? = 0 AND longitude BETWEEN ? AND ?) OR "
                + "(? = 1 AND (longitude >= ? OR longitude <= ?)))";
        final var st = w.prepare(sql);
        try {
            // Eleven placeholders are filled in SQL order. The epoch day fills both validity
            // bounds, so a row matches when validFrom <= day <= validTo. longitudeMode and the
            // longitude pair are bound twice, once per branch. Mode 0 needs min <= longitude <=
            // max, and mode 1 needs longitude >= min or <= max: min 170 with max -170 matches both
            // 175 and -175. Any other mode matches no row.
            st.bindLong(1, this.generation);
            st.bindLong(2, this.epochDay);
            st.bindLong(3, this.epochDay);
            // bindDouble is called as (value, index) while bindLong is called as (index, value);
            // keep each call in its own argument order.
            st.bindDouble(this.minLatitude, 4);
            st.bindDouble(this.maxLatitude, 5);
            st.bindLong(6, this.longitudeMode);
            st.bindDouble(this.minLongitude, 7);
            st.bindDouble(this.maxLongitude, 8);
            st.bindLong(9, this.longitudeMode);
            st.bindDouble(this.minLongitude, 10);
            st.bindDouble(this.maxLongitude, 11);
            // Column indices are resolved by name once, before any row is stepped, so the row loop
            // does no name lookups.
            final var generation = BelletoUtils.getColumnIndexOrThrow(st, "generation");
            final var reference = BelletoUtils.getColumnIndexOrThrow(st, "reference");
            final var association = BelletoUtils.getColumnIndexOrThrow(st, "association");
            final var region = BelletoUtils.getColumnIndexOrThrow(st, "region");
            final var name = BelletoUtils.getColumnIndexOrThrow(st, "name");
            final var altitudeMetres = BelletoUtils.getColumnIndexOrThrow(st, "altitudeMetres");
            final var altitudeFeet = BelletoUtils.getColumnIndexOrThrow(st, "altitudeFeet");
            final var latitude = BelletoUtils.getColumnIndexOrThrow(st, "latitude");
            final var longitude = BelletoUtils.getColumnIndexOrThrow(st, "longitude");
            final var points = BelletoUtils.getColumnIndexOrThrow(st, "points");
            final var bonusPoints = BelletoUtils.getColumnIndexOrThrow(st, "bonusPoints");
            final var validFromEpochDay = BelletoUtils.getColumnIndexOrThrow(st, "validFromEpochDay");
            final var validToEpochDay = BelletoUtils.getColumnIndexOrThrow(st, "validToEpochDay");
            final var activationCount = BelletoUtils.getColumnIndexOrThrow(st, "activationCount");
            final var activationDate = BelletoUtils.getColumnIndexOrThrow(st, "activationDate");
            final var activationCall = BelletoUtils.getColumnIndexOrThrow(st, "activationCall");

            final var magnets = new ArrayList<SotaSummit>();
            // Text columns map SQL NULL to null. Numeric columns are read as long and narrowed
            // with an int cast wherever SotaSummit takes an int.
            while (st.step()) {
                final var item = new SotaSummit(
                        st.getLong(generation),
                        st.isNull(reference) ? null : st.getString(reference),
                        st.isNull(association) ? null : st.getString(association),
                        st.isNull(region) ? null : st.getString(region),
                        st.isNull(name) ? null : st.getString(name),
                        (int) st.getLong(altitudeMetres),
                        (int) st.getLong(altitudeFeet),
                        st.getDouble(latitude),
                        st.getDouble(longitude),
                        (int) st.getLong(points),
                        (int) st.getLong(bonusPoints),
                        st.getLong(validFromEpochDay),
                        st.getLong(validToEpochDay),
                        (int) st.getLong(activationCount),
                        st.isNull(activationDate) ? null : st.getString(activationDate),
                        st.isNull(activationCall) ? null : st.getString(activationCall));
                magnets.add(item);
            }
            // With no matching row the list is empty, never null.
            return magnets;
        } finally {
            st.close();
        }
    }
}
