package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/**
 * The JSON feeds of the space weather panel: plain GETs, their text, the NOAA scale levels and the
 * UTC time tags of their entries.
 */
public final class HttpJson {
    private HttpJson() {
    }

    /**
     * GETs url and returns its body as UTF-8 text. Connect and read each time out after 8 s; a
     * status outside 2xx is an IOException naming the feed.
     */
    public static String fetchText(String url, String label) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(url)).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(label + " returned HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                return readStreamText(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String readStreamText(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * The level of one NOAA scale ("R", "S" or "G") from {"R": {"Scale": "2"}}: 0 to 5, and 0
     * when the scale is missing or does not parse.
     */
    public static int readScale(JSONObject current, String key) {
        JSONObject scale = current.optJSONObject(key);
        if (scale == null) {
            return 0;
        }
        String text = scale.optString("Scale", "").trim();
        try {
            return Math.max(0, Math.min(5, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An entry's "time_tag" (ISO local date-time, UTC) in epoch ms; 0 when missing or invalid. */
    public static long parseTimeTag(JSONObject entry) {
        String tag = entry.optString("time_tag", "").trim();
        if (tag.isEmpty()) {
            return 0L;
        }
        if (tag.endsWith("Z")) {
            tag = tag.substring(0, tag.length() - 1);
        }
        try {
            return LocalDateTime.parse(tag).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0L;
        }
    }
}
