/*
 * Converts between Maidenhead locators and latitude and longitude, and measures the great-circle
 * distance between two locators. center walks the field, square and optional subsquare, each
 * narrowing the cell, and returns the middle of the last cell; locator reverses this by division
 * and remainder.
 */
package app.belleto.app;

import java.util.Locale;

/** Converts between Maidenhead locators and coordinates. */
final class Maidenhead {
    static final class LatLon {
        final double latitude;
        final double longitude;

        LatLon(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private Maidenhead() {
    }

    /**
     * For "JN58": J gives longitude -180 + 9 * 20 = 0 and N latitude -90 + 13 * 10 = 40; 5 and 8
     * add 10 and 8, and half a square gives (48.5, 11.0). Only the first four or six characters
     * are read, so a length of 5 is read as 4.
     */
    static LatLon center(String locator) {
        if (locator == null) return null;
        String grid = locator.trim().toUpperCase(Locale.US);
        if (grid.length() < 4) return null;

        double longitude = -180.0;
        double latitude = -90.0;
        double longitudeCell = 20.0;
        double latitudeCell = 10.0;

        char lonField = grid.charAt(0);
        char latField = grid.charAt(1);
        // Fields run A to R, eighteen cells of 20 by 10 degrees.
        if (lonField < 'A' || lonField > 'R' || latField < 'A' || latField > 'R') return null;
        longitude += (lonField - 'A') * longitudeCell;
        latitude += (latField - 'A') * latitudeCell;

        char lonSquare = grid.charAt(2);
        char latSquare = grid.charAt(3);
        if (lonSquare < '0' || lonSquare > '9' || latSquare < '0' || latSquare > '9') return null;
        longitudeCell = 2.0;
        latitudeCell = 1.0;
        longitude += (lonSquare - '0') * longitudeCell;
        latitude += (latSquare - '0') * latitudeCell;

        if (grid.length() >= 6) {
            char lonSubsquare = grid.charAt(4);
            char latSubsquare = grid.charAt(5);
            // Subsquares run A to X, 24 per square in each direction.
            if (lonSubsquare < 'A' || lonSubsquare > 'X' || latSubsquare < 'A' || latSubsquare > 'X') return null;
            longitudeCell = 2.0 / 24.0;
            latitudeCell = 1.0 / 24.0;
            longitude += (lonSubsquare - 'A') * longitudeCell;
            latitude += (latSubsquare - 'A') * latitudeCell;
        }
        return new LatLon(latitude + latitudeCell / 2.0,
                longitude + longitudeCell / 2.0);
    }

    static boolean isValid(String locator) {
        if (locator == null) return false;
        String grid = locator.trim().toUpperCase(Locale.US);
        // Unlike center, exactly 4 or 6 characters are required.
        return (grid.length() == 4 || grid.length() == 6) && center(grid) != null;
    }

    static double distanceKm(String fromLocator, String toLocator) {
        LatLon from = center(fromLocator);
        LatLon to = center(toLocator);
        // Any invalid locator gives NaN rather than a distance.
        if (from == null || to == null) return Double.NaN;
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double deltaLat = toLat - fromLat;
        double deltaLon = Math.toRadians(to.longitude - from.longitude);
        double haversine = Math.sin(deltaLat / 2.0) * Math.sin(deltaLat / 2.0)
                + Math.cos(fromLat) * Math.cos(toLat)
                * Math.sin(deltaLon / 2.0) * Math.sin(deltaLon / 2.0);
        // Clamping at zero keeps rounding from taking the square root of a negative number.
        double angle = 2.0 * Math.atan2(Math.sqrt(haversine),
                Math.sqrt(Math.max(0.0, 1.0 - haversine)));
        return 6371.0 * angle;
    }

    static String locator(double latitude, double longitude, int length) {
        // Any length of 6 or more gives six characters; anything smaller gives four.
        int outputLength = length >= 6 ? 6 : 4;
        // Clamped just below 360 and 180 after the shift so the edge stays in field R: at exactly
        // 360, 360 / 20 would give 'S' (clamping before the shift rounds back up to 360).
        double lon = Math.min(Math.nextDown(360.0), Math.max(-180.0, longitude) + 180.0);
        double lat = Math.min(Math.nextDown(180.0), Math.max(-90.0, latitude) + 90.0);
        StringBuilder out = new StringBuilder(6);
        // From (48.5, 11.0): shifted longitude 191 gives 9 = J and latitude 138.5 gives 13 = N;
        // remainders 11 and 8.5 then give 5 and 8, so "JN58".
        out.append((char) ('A' + (int) (lon / 20.0)));
        out.append((char) ('A' + (int) (lat / 10.0)));
        lon %= 20.0;
        lat %= 10.0;
        out.append((char) ('0' + (int) (lon / 2.0)));
        out.append((char) ('0' + (int) lat));
        if (outputLength == 6) {
            lon %= 2.0;
            lat %= 1.0;
            out.append((char) ('A' + (int) (lon / (2.0 / 24.0))));
            out.append((char) ('A' + (int) (lat / (1.0 / 24.0))));
        }
        return out.toString();
    }
}
