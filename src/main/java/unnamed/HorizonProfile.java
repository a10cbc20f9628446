/*
 * Holds terrain elevations around a station in 24 compass sectors, each sampled at seven
 * distances, and judges how low the horizon is toward a target. parse and toJson use the same JSON
 * keys, and parse keeps a profile only when isValid passes. horizonTowards turns a target position
 * into a bearing and hands it to sectorAt. sectorAt finds the highest apparent elevation angle in
 * that sector and maps it to a score and a short description.
 */
package unnamed;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HorizonProfile {
    /**
     * Sample distances along each sector, doubling from 0.5 to 32 km; every sector row holds one
     * elevation in metres per distance, in this order.
     */
    public static final double[] DISTANCES_KM = new double[]{0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0};

    public final double latitude;
    public final double longitude;
    public final double stationElevationMeters;
    public final long fetchedAtMillis;
    /**
     * Rows are indexed by sector, 15 degrees each, with sector 0 centred on north; the constructor
     * keeps its own copy of each row.
     */
    public final double[][] sectors;

    public HorizonProfile(double latitude, double longitude, double stationElevationMeters, long fetchedAtMillis, double[][] sectors) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.stationElevationMeters = stationElevationMeters;
        this.fetchedAtMillis = fetchedAtMillis;
        this.sectors = copySectors(sectors);
    }

    public static HorizonProfile parse(String json) {
        // Blank input, malformed JSON, missing keys and profiles failing isValid all yield null
        // rather than an exception.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray rawSectors = root.getJSONArray("sectors");
            double[][] sectors = new double[rawSectors.length()][];
            for (int sectorIndex = 0; sectorIndex < rawSectors.length(); sectorIndex++) {
                JSONArray rawDistances = rawSectors.getJSONArray(sectorIndex);
                sectors[sectorIndex] = new double[rawDistances.length()];
                for (int distanceIndex = 0; distanceIndex < rawDistances.length(); distanceIndex++) {
                    sectors[sectorIndex][distanceIndex] = rawDistances.getDouble(distanceIndex);
                }
            }

            HorizonProfile profile = new HorizonProfile(
                    root.getDouble("latitude"),
                    root.getDouble("longitude"),
                    root.getDouble("stationElevationMeters"),
                    root.getLong("fetchedAtMillis"),
                    sectors
            );
            return profile.isValid() ? profile : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copies each row so later changes to the caller's arrays cannot alter the profile; a null
     * array becomes empty, which isValid then rejects.
     */
    private static double[][] copySectors(double[][] sectors) {
        if (sectors == null) {
            return new double[0][];
        }
        double[][] copy = new double[sectors.length][];
        for (int sectorIndex = 0; sectorIndex < sectors.length; sectorIndex++) {
            copy[sectorIndex] = sectors[sectorIndex] == null ? null : sectors[sectorIndex].clone();
        }
        return copy;
    }

    public boolean isValid() {
        // A usable profile needs coordinates in range, a finite elevation, a positive fetch time,
        // exactly 24 sectors and seven finite values in each.
        if (!Double.isFinite(latitude)
                || latitude < -90.0
                || latitude > 90.0
                || !Double.isFinite(longitude)
                || longitude < -180.0
                || longitude > 180.0
                || !Double.isFinite(stationElevationMeters)
                || fetchedAtMillis <= 0L
                || sectors.length != 24) {
            return false;
        }
        for (double[] sector : sectors) {
            if (sector == null || sector.length != DISTANCES_KM.length) {
                return false;
            }
            for (double distance : sector) {
                if (!Double.isFinite(distance)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isNear(GeoPoint location) {
        // True when the station lies within 1.0 of the given point, in the unit
        // greatCircleDistance returns.
        return location != null
                && OperatorUtils.greatCircleDistance(
                new GeoPoint(latitude, longitude),
                location
        ) <= 1.0;
    }

    public HorizonResult horizonTowards(double latitude,
                                        double longitude,
                                        ObserverConditions conditions,
                                        boolean lowBand) {
        double latitudeRadians = Math.toRadians(this.latitude);
        double targetLatitudeRadians = Math.toRadians(latitude);
        double longitudeDelta = Math.toRadians(longitude - this.longitude);
        // Initial great-circle bearing from the station to the target, shifted from atan2's range
        // of -180 to 180 into 0 to 360.
        double y = Math.sin(longitudeDelta) * Math.cos(targetLatitudeRadians);
        double x = Math.cos(latitudeRadians) * Math.sin(targetLatitudeRadians)
                - Math.sin(latitudeRadians) * Math.cos(targetLatitudeRadians) * Math.cos(longitudeDelta);
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        return sectorAt(bearing, conditions, lowBand);
    }

    public HorizonResult sectorAt(double bearing, ObserverConditions conditions, boolean lowBand) {
        ObserverConditions safeConditions = conditions == null ? ObserverConditions.defaults() : conditions;
        double normalizedBearing = (bearing % 360.0 + 360.0) % 360.0;
        // Rounding centres each sector on a multiple of 15 degrees: 352 gives 23.47 and sector 23,
        // while 353 gives 23.53, which wraps to sector 0.
        int sectorIndex = Math.floorMod((int) Math.round(normalizedBearing / 15.0), 24);
        double[] sector = sectors[sectorIndex];

        double maxApparentAngle = -90.0;
        int criticalDistanceIndex = 0;
        int lowLyingSamples = 0;
        for (int distanceIndex = 0; distanceIndex < DISTANCES_KM.length; distanceIndex++) {
            double distanceMeters = DISTANCES_KM[distanceIndex] * 1000.0;
            // The curvature drop, d squared over 2R, lowers distant terrain: about 0.02 m at 0.5
            // km but about 80 m at 32 km.
            double earthDropMeters = distanceMeters * distanceMeters / (2.0 * 6_371_000.0);
            double apparentHeight = sector[distanceIndex]
                    - stationElevationMeters
                    - safeConditions.antennaHeightMeters
                    - earthDropMeters;
            // E.g. terrain 150 m at 2 km, station 100 m, antenna 10 m: 150 - 100 - 10 - 0.31 is
            // 39.69 m, an angle of about 1.14 degrees, which scores 2 as rolling terrain.
            double apparentAngle = Math.toDegrees(Math.atan2(apparentHeight, distanceMeters));
            // The strict comparison keeps the nearer distance when two samples give the same
            // angle.
            if (apparentAngle > maxApparentAngle) {
                maxApparentAngle = apparentAngle;
                criticalDistanceIndex = distanceIndex;
            }
            if (sector[distanceIndex] >= -3.0 && sector[distanceIndex] <= 1.0) {
                lowLyingSamples++;
            }
        }

        // At least four of the seven samples lying between -3 and 1 m, seen from a station above 3
        // m, counts as possible open water.
        boolean possibleOpenWater = lowLyingSamples >= 4 && stationElevationMeters > 3.0;
        int score;
        if (maxApparentAngle <= 0.5) {
            score = 5;
        } else if (maxApparentAngle <= 1.5) {
            score = 2;
        } else if (maxApparentAngle <= 3.0) {
            score = -4;
        } else if (maxApparentAngle <= 6.0) {
            score = -10;
        } else {
            score = -15;
        }
        // Open water adds 2 to the score, capped at 8, only when the propagation mode is 2.
        if (possibleOpenWater && safeConditions.propagationMode == 2) {
            score = Math.min(8, score + 2);
        }

        String description;
        // The open-water text takes precedence over every angle band, even a high ridge.
        if (possibleOpenWater) {
            description = "Possible open-water sector";
        } else if (maxApparentAngle <= 0.5) {
            description = "Clear low horizon";
        } else if (maxApparentAngle <= 1.5) {
            description = "Rolling terrain";
        } else if (maxApparentAngle <= 3.0) {
            description = "Elevated terrain";
        } else {
            double distanceKm = DISTANCES_KM[criticalDistanceIndex];
            // Distances under 1 km print in metres, so 0.5 km reads 500 m; larger ones print whole
            // kilometres, e.g. 16 km.
            String distance = distanceKm < 1.0
                    ? Math.round(distanceKm * 1000.0) + " m"
                    : String.format(Locale.US, "%.0f km", distanceKm);
            description = "Ridge near " + distance;
        }

        return new HorizonResult(maxApparentAngle, score, description, DISTANCES_KM, sector);
    }

    /**
     * Writes the same keys parse reads, so a valid profile survives a round trip.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("stationElevationMeters", stationElevationMeters);
        json.put("fetchedAtMillis", fetchedAtMillis);
        JSONArray rawSectors = new JSONArray();
        for (double[] sector : sectors) {
            JSONArray rawSector = new JSONArray();
            for (double elevation : sector) {
                rawSector.put(elevation);
            }
            rawSectors.put(rawSector);
        }
        json.put("sectors", rawSectors);
        return json;
    }
}
