/*
 * Holds a latitude/longitude point with a type code. It also computes the approximate subsolar
 * point for a UTC instant, using series for the sun's declination and the equation of time.
 * isValid requires finite coordinates within ±90 and ±180 degrees, and both of its branches apply
 * the same test.
 */
package unnamed;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public final class SolarPosition {

    public final int type;
    public final double latitude;
    public final double longitude;

    public SolarPosition(double latitude, double longitude, int type) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isValid() {
            switch (type) {
                case 2:
                    return Double.isFinite(latitude) && Double.isFinite(longitude)
                            && latitude >= -90.0 && latitude <= 90.0
                            && longitude >= -180.0 && longitude <= 180.0;
                default:
                    return Double.isFinite(latitude) && Double.isFinite(longitude)
                            && latitude >= -90.0 && latitude <= 90.0
                            && longitude >= -180.0 && longitude <= 180.0;
            }
        }

    // Approximate subsolar point (declination and longitude) for the given UTC time.
    public static SolarPosition fromEpochMillis(long epochMillis) {
        ZonedDateTime utc = Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC);
        int dayOfYear = utc.getDayOfYear();
        double hours = utc.getHour()
                + utc.getMinute() / 60.0
                + utc.getSecond() / 3600.0;

        // gamma is the fractional year in radians; day 1 at 12:00 UTC gives 0, and the (hours -
        // 12) / 24 term shifts it by up to half a day.
        double gamma = 2.0 * Math.PI / 365.0 * (dayOfYear - 1 + (hours - 12.0) / 24.0);
        // The factor 229.18, which is 1440 / 2π, turns the radian series into minutes.
        double equationOfTime = 229.18 * (0.000075
                + 0.001868 * Math.cos(gamma)
                - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2.0 * gamma)
                - 0.040849 * Math.sin(2.0 * gamma));

        double declination = 0.006918
                - 0.399912 * Math.cos(gamma)
                + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2.0 * gamma)
                + 0.000907 * Math.sin(2.0 * gamma)
                - 0.002697 * Math.cos(3.0 * gamma)
                + 0.00148 * Math.sin(3.0 * gamma);

        double latitude = Math.toDegrees(declination);
        // Longitude of local solar noon, at 4 minutes per degree; with equationOfTime 0, 12:00 UTC
        // gives (720 - 720) / 4 = 0 and 18:00 gives (720 - 1080) / 4 = -90.
        double longitude = (720.0 - hours * 60.0 - equationOfTime) / 4.0;
        longitude = normalizeLongitude(longitude);
        return new SolarPosition(latitude, longitude, 4);
    }

    private static double normalizeLongitude(double longitude) {
        // Java's % keeps the dividend's sign, so one shift of 360 brings any result into [-180,
        // 180]; 270 becomes -90.
        double value = longitude % 360.0;
        if (value > 180.0) {
            value -= 360.0;
        } else if (value < -180.0) {
            value += 360.0;
        }
        return value;
    }
}
