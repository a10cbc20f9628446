package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Picks the parks of a catalog that lie nearest to the operator, nearest first. */
final class NearbyPotaParkFinder {
    /** How many parks the chooser lists. */
    static final int MAX_RESULTS = 10;
    private static final double EARTH_RADIUS_KM = 6371.0088;

    /**
     * The nearest parks to position, each with its distance set, at most MAX_RESULTS of them. A
     * reference listed twice in the catalog is kept once, at its nearest entry. An invalid position
     * gives an empty list.
     */
    List<Park> nearby(Position position, List<Park> catalog) {
        if (position == null || !position.valid() || catalog == null || catalog.isEmpty()) {
            return Collections.emptyList();
        }
        List<Park> measured = new ArrayList<>();
        for (Park park : catalog) {
            if (park == null || !park.valid()) continue;
            measured.add(park.withDistance(distanceKm(position.latitude, position.longitude,
                    park.latitude, park.longitude)));
        }
        measured.sort(Comparator.comparingDouble((Park park) -> park.distanceKm)
                .thenComparing(park -> park.reference));
        List<Park> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Park park : measured) {
            if (!seen.add(park.reference.toUpperCase(Locale.US))) continue;
            result.add(park);
            if (result.size() == MAX_RESULTS) break;
        }
        return result;
    }

    /** Great-circle distance by the haversine formula. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static boolean validCoordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90.0 && latitude <= 90.0
                && longitude >= -180.0 && longitude <= 180.0;
    }

    static final class Position {
        final double latitude;
        final double longitude;

        Position(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        boolean valid() {
            return validCoordinates(latitude, longitude);
        }
    }

    static final class Park {
        final String reference;
        final String name;
        final String location;
        final double latitude;
        final double longitude;
        /** Distance from the operator; NaN until nearby measures it. */
        final double distanceKm;

        Park(String reference, String name, String location, double latitude, double longitude) {
            this(reference, name, location, latitude, longitude, Double.NaN);
        }

        private Park(String reference, String name, String location, double latitude, double longitude,
                     double distanceKm) {
            this.reference = reference == null ? "" : reference.trim();
            this.name = name == null ? "" : name.trim();
            this.location = location == null ? "" : location.trim();
            this.latitude = latitude;
            this.longitude = longitude;
            this.distanceKm = distanceKm;
        }

        /** A park needs a reference and coordinates on the globe. */
        boolean valid() {
            return !reference.isEmpty() && validCoordinates(latitude, longitude);
        }

        Park withDistance(double km) {
            return new Park(reference, name, location, latitude, longitude, km);
        }
    }
}
