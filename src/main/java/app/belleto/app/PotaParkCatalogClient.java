/*
 * Fetches one subdivision's park list over HTTP and turns it into NearbyPotaParkFinder.Park
 * values. load builds the URL, applies the timeouts and the JSON Accept header, checks the status
 * and reads the body through readBounded before handing it to parse. parse works on a string
 * alone, so it can be used without the network.
 */
package app.belleto.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import unnamed.ServerRedirect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the POTA park list of one country subdivision (for example "US-CA"). A non-2xx
 * status, an oversize body or malformed JSON throws, so the caller falls back to its cache.
 */
final class PotaParkCatalogClient {
    static final String ENDPOINT = "https://api.pota.app/location/parks/";
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    /**
     * A null or blank jurisdiction throws IllegalArgumentException before any connection is
     * opened; on every later path the connection is disconnected in the finally block.
     */
    List<NearbyPotaParkFinder.Park> load(String jurisdiction) throws Exception {
        if (jurisdiction == null || jurisdiction.trim().isEmpty()) {
            throw new IllegalArgumentException("Jurisdiction is required");
        }
        // The jurisdiction is trimmed and URL-encoded: " US-CA " becomes "US-CA", which URLEncoder
        // leaves unchanged, so the request goes to ENDPOINT + "US-CA", passed through
        // ServerRedirect.url first.
        URL url = new URL(ServerRedirect.url(ENDPOINT + URLEncoder.encode(jurisdiction.trim(), "UTF-8")));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request; a status such as 404 throws before any body is
            // read.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("POTA park catalog returned HTTP " + status);
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = readBounded(in);
            }
            return parse(body);
        } finally {
            connection.disconnect();
        }
    }

    /** Entries without a reference or with coordinates that do not parse are skipped. */
    static List<NearbyPotaParkFinder.Park> parse(String body) throws Exception {
        // The body must be a top-level JSON array, otherwise the JSONException propagates to the
        // caller.
        JSONArray array = new JSONArray(body);
        List<NearbyPotaParkFinder.Park> parks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Array elements that are not objects are skipped.
            if (item == null) continue;
            String reference = item.optString("reference", "").trim();
            // A missing or non-numeric coordinate reads as NaN, which the check below skips.
            double latitude = item.optDouble("latitude", Double.NaN);
            double longitude = item.optDouble("longitude", Double.NaN);
            if (reference.isEmpty() || Double.isNaN(latitude) || Double.isNaN(longitude)) continue;
            NearbyPotaParkFinder.Park park = new NearbyPotaParkFinder.Park(
                    reference,
                    item.optString("name", "").trim(),
                    item.optString("locationDesc", "").trim(),
                    latitude,
                    longitude);
            // valid also drops coordinates outside ±90 latitude or ±180 longitude.
            if (park.valid()) parks.add(park);
        }
        return parks;
    }

    private static String readBounded(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int n;
        // The size is checked before each write, so a body of exactly 8,388,608 bytes passes and
        // one more byte throws.
        while ((n = in.read(buffer)) != -1) {
            total += n;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("POTA park catalog response is too large");
            }
            out.write(buffer, 0, n);
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
