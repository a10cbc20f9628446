package unnamed;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the worked-area outlines from a raw GeoJSON FeatureCollection. Each feature's id is its
 * key ("US-NY", or a DXCC entity number such as "291"), properties.name its display name, and its
 * geometry a Polygon or MultiPolygon of closed [lon, lat] rings.
 */
public final class AreaShapeLoader {
    private AreaShapeLoader() {
    }

    /** Adds to shapes the outline of every feature whose key is in keys; other features are skipped. */
    public static void load(Resources resources, int resourceId, Set keys, Map shapes) throws IOException, JSONException {
        String text;
        try (InputStream input = resources.openRawResource(resourceId)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
        JSONArray features = new JSONObject(text).getJSONArray("features");
        for (int index = 0; index < features.length(); index++) {
            JSONObject feature = features.getJSONObject(index);
            JSONObject properties = feature.optJSONObject("properties");
            String key = feature.optString("id", "");
            if (key.isEmpty() && properties != null) {
                key = properties.optString("key", "");
            }
            if (key.isEmpty() || !keys.contains(key)) {
                continue;
            }
            String name = properties == null ? key : properties.optString("name", key);
            JSONObject geometry = feature.getJSONObject("geometry");
            String type = geometry.optString("type", "");
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            ArrayList<double[]> rings = new ArrayList<>();
            if ("MultiPolygon".equals(type)) {
                for (int polygon = 0; polygon < coordinates.length(); polygon++) {
                    addRings(coordinates.getJSONArray(polygon), rings);
                }
            } else if ("Polygon".equals(type)) {
                addRings(coordinates, rings);
            } else {
                throw new JSONException("Unsupported area geometry " + type + " for " + key);
            }
            shapes.put(key, new AreaShape(key, name, GeoArea.fromRings(name, rings)));
        }
    }

    /** Each ring of a polygon as flattened longitude, latitude pairs. */
    private static void addRings(JSONArray polygon, ArrayList<double[]> rings) throws JSONException {
        for (int ringIndex = 0; ringIndex < polygon.length(); ringIndex++) {
            JSONArray ring = polygon.getJSONArray(ringIndex);
            double[] points = new double[ring.length() * 2];
            for (int point = 0; point < ring.length(); point++) {
                JSONArray position = ring.getJSONArray(point);
                points[point * 2] = position.getDouble(0);
                points[point * 2 + 1] = position.getDouble(1);
            }
            rings.add(points);
        }
    }
}
