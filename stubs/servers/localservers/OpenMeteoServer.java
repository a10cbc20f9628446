/*
 * Answers elevation queries from the points that putElevation stores. serve splits the
 * comma-separated latitude and longitude lists and, under the object's lock, picks for each pair
 * the stored point with the smallest haversine central angle. It replies with that point's height
 * to one decimal, so heights come only from the stored points.
 */
package localservers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for open-meteo's elevation API (api.open-meteo.com/v1/elevation): for each
 * latitude,longitude pair asked it answers {"elevation":[...]}, the height of the nearest point
 * of the terrain a test puts in (great-circle distance). Lists of unequal length, or no terrain,
 * are refused with 400.
 */
public final class OpenMeteoServer implements LocalServers.Endpoint {
    private record Point(double latitude, double longitude, double metres) {
    }

    private final List<Point> terrain = new ArrayList<>();

    public synchronized void putElevation(double latitude, double longitude, double metres) {
        terrain.add(new Point(latitude, longitude, metres));
    }

    @Override
    public boolean serve(Call call) throws IOException {
        if (!"api.open-meteo.com".equals(call.host) || !"/v1/elevation".equals(call.path)) {
            return false;
        }
        Map<String, String> query = call.query();
        String[] latitudes = query.getOrDefault("latitude", "").split(",");
        String[] longitudes = query.getOrDefault("longitude", "").split(",");
        StringBuilder json = new StringBuilder("{\"elevation\":[");
        synchronized (this) {
            if (latitudes.length != longitudes.length || terrain.isEmpty()) {
                call.reply(400, "application/json", "{\"error\":true,\"reason\":\"Parameter count mismatch\"}");
                return true;
            }
            for (int i = 0; i < latitudes.length; i++) {
                double latitude = Double.parseDouble(latitudes[i]);
                double longitude = Double.parseDouble(longitudes[i]);
                Point nearest = terrain.get(0);
                for (Point point : terrain) {
                    if (distance(point, latitude, longitude) < distance(nearest, latitude, longitude)) {
                        nearest = point;
                    }
                }
                json.append(i == 0 ? "" : ",").append(String.format(Locale.US, "%.1f", nearest.metres));
            }
        }
        call.reply(200, "application/json", json.append("]}").toString());
        return true;
    }

    private static double distance(Point point, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - point.latitude);
        double dLon = Math.toRadians(longitude - point.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(point.latitude))
                * Math.cos(Math.toRadians(latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
