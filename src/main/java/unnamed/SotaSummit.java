package unnamed;

/**
 * One row of the SOTA summit catalog, tagged with the catalog generation it was imported in:
 * reference, association, region and name, altitude in metres and feet, position, points and
 * bonus points, the epoch days it is valid between, and its activation count, last activation
 * date and callsign.
 */
public final class SotaSummit {
    public final long generation;
    public final String reference;
    public final String association;
    public final String region;
    public final String name;
    public final int altitudeMetres;
    public final int altitudeFeet;
    public final double latitude;
    public final double longitude;
    public final int points;
    public final int bonusPoints;
    public final long validFromEpochDay;
    public final long validToEpochDay;
    public final int activationCount;
    public final String activationDate;
    public final String activationCall;

    public SotaSummit(long generation, String reference, String association, String region, String name,
                      int altitudeMetres, int altitudeFeet, double latitude, double longitude, int points,
                      int bonusPoints, long validFromEpochDay, long validToEpochDay, int activationCount,
                      String activationDate, String activationCall) {
        this.generation = generation;
        this.reference = reference;
        this.association = association;
        this.region = region;
        this.name = name;
        this.altitudeMetres = altitudeMetres;
        this.altitudeFeet = altitudeFeet;
        this.latitude = latitude;
        this.longitude = longitude;
        this.points = points;
        this.bonusPoints = bonusPoints;
        this.validFromEpochDay = validFromEpochDay;
        this.validToEpochDay = validToEpochDay;
        this.activationCount = activationCount;
        this.activationDate = activationDate;
        this.activationCall = activationCall;
    }

    /**
     * The catalog row for a parsed summit record, in import generation generation. The record
     * keeps the association in comment and the region in locator.
     */
    public static SotaSummit create(long generation, SpotRecord6 record) {
        return new SotaSummit(generation, record.callsign, record.comment, record.locator, record.name,
                record.minAltitude, record.maxAltitude, record.latitude, record.longitude,
                record.minSignal, record.maxSignal, record.startTime, record.endTime, record.count,
                record.mode, record.band);
    }

    /** The summit as a catalog record, with no distance score yet. */
    public SpotRecord6 toSpotRecord() {
        return new SpotRecord6(reference, name, association, region, altitudeMetres, altitudeFeet,
                latitude, longitude, points, bonusPoints, validFromEpochDay, validToEpochDay,
                activationCount, activationDate, activationCall, 0.0d);
    }
}
