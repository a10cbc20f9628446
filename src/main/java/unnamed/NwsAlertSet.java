/*
 * Parses an NWS alert GeoJSON feature collection into geographic areas with per-area alert
 * details. parseAlerts walks each feature and skips those without geometry or whose type is
 * neither Polygon nor MultiPolygon. It builds one GeoArea per polygon through appendPolygon and
 * maps each new area's name to the feature's truncated headline, area text and severity. Limits of
 * 2000 features, 500 areas and 25000 vertices end oversized input with IOException; the vertex
 * count is shared by all rings through a one-element array. The result holds read-only areas, a
 * read-only map keyed by area name, the skipped count and the fetch time.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NwsAlertSet {
    public final int featureCount;
    public final Object geometries;
    public final long fetchedAt;
    public final Object alertsById;

    /**
     * Copies the item list through CodeUtils.addNextNonNull into an unmodifiable list; a null text
     * is stored as an empty string.
     */
    public NwsAlertSet(int count, List items,
        long fetchedAt, String text) {
        featureCount = count;
        ArrayList arrayList =
            new ArrayList<>(items.size());
        Iterator iterator =
            items.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator,
                arrayList);
        }
        geometries = Collections
            .unmodifiableList(arrayList);
        this.fetchedAt = fetchedAt;
        alertsById = text != null ? text
            : "";
    }

    public static NwsAlertSet parseAlerts(long fetchedAt,
        String json) throws IOException {
        try {
            final JSONArray features =
                new JSONObject(json)
                    .getJSONArray("features");
            // The feature count is checked before any feature is parsed, so an overlong list fails
            // without further work.
            if (features.length() > 2000) {
                throw new IOException("NWS alert list is too large");
            }
            final ArrayList<GeoArea> areas =
                new ArrayList<>();
            final LinkedHashMap<String, AlertDetails> detailsByArea =
                new LinkedHashMap<>();
            // A one-element array lets appendPolygon add to one running vertex count across every
            // feature and polygon.
            final int[] vertexCount =
                new int[1];
            int skippedFeatures = 0;
            for (int index = 0;
                 index < features.length();
                 ++index) {
                final JSONObject feature =
                    features
                        .getJSONObject(index);
                final JSONObject geometry =
                    feature.optJSONObject("geometry");
                if (geometry == null) {
                    ++skippedFeatures;
                    continue;
                }
                final JSONObject properties =
                    feature.getJSONObject("properties");
                // Missing properties fall back to "Weather alert", "" and "Unknown", each trimmed
                // and cut to 180 characters.
                final AlertDetails details =
                    new AlertDetails(truncateText(
                        properties.optString("headline",
                            "Weather alert")),
                        truncateText(properties.optString("areaDesc",
                            "")),
                        truncateText(properties.optString("severity",
                            "Unknown")));
                // Feature 3 as a Polygon yields the area "nws-3"; as a MultiPolygon with two parts
                // it yields "nws-3-0" and "nws-3-1".
                final String areaName =
                    "nws-" + index;
                // The size before appending marks where this feature's areas begin, so the loop
                // below attaches details only to them.
                int firstNewArea =
                    areas.size();
                final String geometryType =
                    geometry.optString("type", "");
                final JSONArray coordinates =
                    geometry.getJSONArray("coordinates");
                if ("Polygon".equals(geometryType)) {
                    appendPolygon(
                        areaName,
                        coordinates, areas,
                        vertexCount);
                } else if ("MultiPolygon".equals(geometryType)) {
                    for (int polygon = 0;
                         polygon < coordinates.length(); ++polygon) {
                        appendPolygon(
                            areaName + "-"
                                + polygon,
                            coordinates.getJSONArray(
                                polygon),
                            areas,
                            vertexCount);
                    }
                } else {
                    ++skippedFeatures;
                    continue;
                }
                // The limits are checked after each feature, before its areas are mapped.
                if (areas.size() > 500
                    || vertexCount[0] > 25000) {
                    throw new IOException("NWS alert geometry is too large");
                }
                while (firstNewArea
                    < areas.size()) {
                    detailsByArea.put(
                        areas
                            .get(firstNewArea).name,
                        details);
                    ++firstNewArea;
                }
            }
            return new NwsAlertSet(
                areas,
                detailsByArea,
                skippedFeatures, fetchedAt);
        } catch (JSONException | IllegalArgumentException invalid) {
            // JSON and argument errors go to SpotClient.raiseIoCause with this message; null is
            // returned only if that call returns.
            SpotClient.raiseIoCause(
                "Invalid NWS alert geometry", invalid);
            return null;
        }
    }

    /**
     * Each ring needs at least 4 positions, as a closed GeoJSON ring does, and is flattened as
     * lon, lat pairs: a 5-point ring becomes 10 doubles. On any failure raiseIo is called and no
     * area is added for this polygon.
     */
    public static void appendPolygon(String prefix,
        JSONArray rings, ArrayList<GeoArea> result,
        int[] vertexBudget) throws JSONException {
        final ArrayList<double[]> rings2 = new ArrayList<>();
        for (int ring = 0; ring < rings.length(); ++ring) {
            final JSONArray ring2 =
                rings.getJSONArray(ring);
            if (ring2.length() < 4) {
                SpotClient.raiseIo(
                    "Invalid NWS alert ring");
                return;
            }
            // The shared count grows before the check, so the limit covers every ring parsed so
            // far, not only this one.
            vertexBudget[0] += ring2.length();
            if (vertexBudget[0] > 25000) {
                SpotClient.raiseIo(
                    "NWS alert geometry is too large");
                return;
            }
            final double[] copy =
                new double[ring2.length() * 2];
            for (int vertex = 0; vertex < ring2.length();
                 ++vertex) {
                final JSONArray point =
                    ring2.getJSONArray(vertex);
                final double lon = point.getDouble(0);
                final double lat = point.getDouble(1);
                // GeoJSON positions are [lon, lat], so index 0 is tested against ±180 and index 1
                // against ±90.
                if (!Double.isFinite(lon) || !Double.isFinite(lat)
                    || lon < -180.0 || lon > 180.0
                    || lat < -90.0 || lat > 90.0) {
                    SpotClient.raiseIo(
                        "Invalid NWS alert coordinate");
                    return;
                }
                copy[vertex * 2] = lon;
                copy[vertex * 2 + 1] = lat;
            }
            rings2.add(copy);
        }
        result.add(GeoArea.fromRings(prefix,
            rings2));
    }

    /**
     * Null becomes "", and the trimmed text is cut to its first 180 characters.
     */
    public static String truncateText(String text) {
        final String value = text == null ? "" : text.trim();
        return value.length() <= 180 ? value : value.substring(0, 180);
    }

    /**
     * featureCount here receives the skipped-feature count. The details map is copied before it is
     * wrapped, so later changes to the caller's map do not show through.
     */
    public NwsAlertSet(ArrayList<GeoArea> areas,
        LinkedHashMap<String, AlertDetails> detailsByArea,
        int skippedCount, long fetchedAt) {
        geometries = new ReadOnlyList(areas);
        alertsById = Collections.unmodifiableMap(
            new LinkedHashMap<>(detailsByArea));
        featureCount = skippedCount;
        this.fetchedAt = fetchedAt;
    }
}
