/*
 * Finds references whose coordinates fall inside a latitude and longitude box, reading them from
 * the Database passed to execute. Mode 0 reads WWBOTA references, and any other mode reads only
 * active WWFF references. Each row becomes a WwbotaReference or a WwffReference, and the list is
 * returned after the statement is closed. The wrapAround flag chooses between a plain longitude
 * range and one that crosses the 180 degree meridian.
 */
package unnamed;

import java.util.ArrayList;

public final class ReferenceQueryFunction implements Executable {
    public final int mode;
    public final double minLatitude;
    public final double maxLatitude;
    /**
     * The SQL compares this flag with 0 and 1: 0 uses minLongitude to maxLongitude as an ordinary
     * range, 1 treats the box as crossing the antimeridian, and any other value matches no row.
     */
    public final int wrapAround;
    public final double minLongitude;
    public final double maxLongitude;

    public ReferenceQueryFunction(double minLatitude, double maxLatitude, int wrapAround, double minLongitude, double maxLongitude, int mode) {
        this.mode = mode;
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.wrapAround = wrapAround;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    @Override
    public final Object execute(Object obj) {
        switch (this.mode) {
            case 0: {
                double latFrom = this.minLatitude;
                double latTo = this.maxLatitude;
                double lonFrom = this.minLongitude;
                double lonTo = this.maxLongitude;
                // With wrapAround 1, minLongitude 170 and maxLongitude -170, a row at 175 matches
                // through longitude >= 170 and a row at -175 through longitude <= -170, while a
                // row at 0 is left out. With wrapAround 0 and the same bounds, BETWEEN 170 AND
                // -170 matches nothing, because its low end is above its high end.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwbota_references WHERE latitude BETWEEN ? AND ? AND ((? = 0 AND longitude BETWEEN ? AND ?) OR (? = 1 AND (longitude >= ? OR longitude <= ?)))");
                try {
                    // bindDouble takes the value before the parameter index, while bindLong takes
                    // the index first. Positions 1 to 8 follow the question marks in order, and
                    // the flag and both longitudes are bound twice, once for each branch.
                    statement.bindDouble(latFrom, 1);
                    statement.bindDouble(latTo, 2);
                    statement.bindLong(3, (long) this.wrapAround);
                    statement.bindDouble(lonFrom, 4);
                    statement.bindDouble(lonTo, 5);
                    statement.bindLong(6, (long) this.wrapAround);
                    statement.bindDouble(lonFrom, 7);
                    statement.bindDouble(lonTo, 8);
                    // Column positions are looked up by name once, before stepping, and every row
                    // is then read by index.
                    int referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                    int schemeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "scheme");
                    int dxccIndex = BelletoUtils.getColumnIndexOrThrow(statement, "dxcc");
                    int nameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                    int typeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "type");
                    int latitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                    int longitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                    int locatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "locator");
                    ArrayList references = new ArrayList();
                    while (statement.step()) {
                        // Text columns keep SQL NULL as Java null. Latitude and longitude are read
                        // with getDouble and no null check, and in this constructor they come
                        // first.
                        references.add(new WwbotaReference(statement.getDouble(latitudeIndex), statement.getDouble(longitudeIndex), statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex), statement.isNull(schemeIndex) ? null : statement.getText(schemeIndex), statement.isNull(dxccIndex) ? null : statement.getText(dxccIndex), statement.isNull(nameIndex) ? null : statement.getText(nameIndex), statement.isNull(typeIndex) ? null : statement.getText(typeIndex), statement.isNull(locatorIndex) ? null : statement.getText(locatorIndex)));
                    }
                    return references;
                } finally {
                    // Closing in finally releases the statement even when a lookup or a row read
                    // throws.
                    statement.close();
                }
            }
            default: {
                double latFrom = this.minLatitude;
                double latTo = this.maxLatitude;
                double lonFrom = this.minLongitude;
                double lonTo = this.maxLongitude;
                // The box test is the same as in mode 0, plus status = 'active', so inactive WWFF
                // references are never returned.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwff_references WHERE status = 'active' AND latitude BETWEEN ? AND ? AND ((? = 0 AND longitude BETWEEN ? AND ?) OR (? = 1 AND (longitude >= ? OR longitude <= ?)))");
                try {
                    statement.bindDouble(latFrom, 1);
                    statement.bindDouble(latTo, 2);
                    statement.bindLong(3, (long) this.wrapAround);
                    statement.bindDouble(lonFrom, 4);
                    statement.bindDouble(lonTo, 5);
                    statement.bindLong(6, (long) this.wrapAround);
                    statement.bindDouble(lonFrom, 7);
                    statement.bindDouble(lonTo, 8);
                    int referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                    int statusIndex = BelletoUtils.getColumnIndexOrThrow(statement, "status");
                    int nameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                    int programIndex = BelletoUtils.getColumnIndexOrThrow(statement, "program");
                    int dxccIndex = BelletoUtils.getColumnIndexOrThrow(statement, "dxcc");
                    int countryIndex = BelletoUtils.getColumnIndexOrThrow(statement, "country");
                    int regionIndex = BelletoUtils.getColumnIndexOrThrow(statement, "region");
                    int locatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "locator");
                    int latitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                    int longitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                    ArrayList references = new ArrayList();
                    while (statement.step()) {
                        // Unlike the WWBOTA case, the coordinates go last in this constructor's
                        // arguments.
                        references.add(new WwffReference(statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex), statement.isNull(statusIndex) ? null : statement.getText(statusIndex), statement.isNull(nameIndex) ? null : statement.getText(nameIndex), statement.isNull(programIndex) ? null : statement.getText(programIndex), statement.isNull(dxccIndex) ? null : statement.getText(dxccIndex), statement.isNull(countryIndex) ? null : statement.getText(countryIndex), statement.isNull(regionIndex) ? null : statement.getText(regionIndex), statement.isNull(locatorIndex) ? null : statement.getText(locatorIndex), statement.getDouble(latitudeIndex), statement.getDouble(longitudeIndex)));
                    }
                    return references;
                } finally {
                    statement.close();
                }
            }
        }
    }
}
