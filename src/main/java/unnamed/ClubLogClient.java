package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Small shared objects told apart by kind, and the static helpers they came with. Kind 11 is the
 * ClubLog web client; the MIGRATION constants are context keys (0 the dispatcher, 1 the exception
 * handler, 3 the job) and the "not yet computed" marker of lazy values (6); the other kinds serve
 * as keys, lock objects and list elements for their owners.
 */
public final class ClubLogClient implements ContextKey {
    public static final ClubLogClient MIGRATION_0 = new ClubLogClient(0);
    public static final ClubLogClient MIGRATION_1 = new ClubLogClient(1);
    public static final ClubLogClient MIGRATION_3 = new ClubLogClient(3);
    public static final ClubLogClient MIGRATION_6 = new ClubLogClient(6);

    /** Mean earth radius in km, as used for distances between references. */
    public static final double EARTH_RADIUS_KM = 6371.0;

    public static final String REALTIME_URL = "https://clublog.org/realtime.php";
    public static final String PUTLOGS_URL = "https://clublog.org/putlogs.php";
    public static final String GETADIF_URL = "https://clublog.org/getadif.php";

    public final int kind;

    public ClubLogClient(int kind) {
        this.kind = kind;
    }

    /** One form field, name and value URL-encoded as UTF-8. */
    public static String urlEncodePair(String name, String value) {
        try {
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in km between two points given in degrees. */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(deltaLat / 2.0) * Math.sin(deltaLat / 2.0)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(deltaLon / 2.0) * Math.sin(deltaLon / 2.0);
        double angle = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0, 1.0 - a)));
        return EARTH_RADIUS_KM * angle;
    }

    /** The constant named by text (trimmed), or fallback when text is blank or names none. */
    public static Object parseEnum(Class type, String text, Object fallback) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, text.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Exchange steps saved by name; unknown or non-string entries are skipped, duplicates collapse. */
    public static EnumSet parseEnumSet(JSONArray json) {
        EnumSet<ExchangeField> values = EnumSet.noneOf(ExchangeField.class);
        if (json == null) {
            return values;
        }
        for (int i = 0; i < json.length(); i++) {
            Object item = json.opt(i);
            if (!(item instanceof String)) {
                continue;
            }
            ExchangeField value = (ExchangeField) parseEnum(ExchangeField.class, (String) item, null);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    /** A read-only copy, so later changes to the source do not show. */
    public static List unmodifiableList(List values) {
        return Collections.unmodifiableList(new ArrayList(values));
    }

    /** A read-only copy that keeps the source's iteration order. */
    public static Set unmodifiableSet(Set values) {
        return Collections.unmodifiableSet(new LinkedHashSet(values));
    }

    /** The whole file parsed as one JSON object. */
    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Sends one QSO through ClubLog's real-time interface. */
    public HttpResult uploadRealtime(String apiKey, Credentials credentials, String adif) throws IOException {
        byte[] body = (urlEncodePair("email", credentials.email.trim())
                + "&" + urlEncodePair("password", credentials.password)
                + "&" + urlEncodePair("callsign", credentials.callsign)
                + "&" + urlEncodePair("api", apiKey)
                + "&" + urlEncodePair("adif", adif))
                .getBytes(StandardCharsets.UTF_8);
        return SpotClient.postClubLog(REALTIME_URL, "application/x-www-form-urlencoded", body);
    }

    /** Sends a batch of QSOs as one ADIF file, added to the log without clearing it. */
    public HttpResult uploadAdif(String apiKey, Credentials credentials, String adif) throws IOException {
        String boundary = "----clublog" + Long.toHexString(System.nanoTime());
        StringBuilder form = new StringBuilder();
        appendPart(form, boundary, "email", credentials.email.trim());
        appendPart(form, boundary, "password", credentials.password);
        appendPart(form, boundary, "callsign", credentials.callsign);
        appendPart(form, boundary, "api", apiKey);
        appendPart(form, boundary, "clear", "0");
        form.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"file\"; filename=\"upload.adi\"\r\n")
                .append("Content-Type: text/plain\r\n\r\n")
                .append(adif).append("\r\n")
                .append("--").append(boundary).append("--\r\n");
        return SpotClient.postClubLog(PUTLOGS_URL, "multipart/form-data; boundary=" + boundary,
                form.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void appendPart(StringBuilder form, String boundary, String name, String value) {
        form.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    /** Largest log read back; a longer reply is refused rather than held in memory. */
    public static final int MAX_READBACK_BYTES = 16 * 1024 * 1024;

    /**
     * The account's whole ClubLog log as ADIF. A refusal (HTTP 403) and a log too large to read
     * back are told apart from other failures, which are plain IOExceptions.
     */
    public String fetchAdifLog(Credentials credentials) throws IOException {
        byte[] body = (urlEncodePair("email", credentials.email.trim())
                + "&" + urlEncodePair("password", credentials.password)
                + "&" + urlEncodePair("call", credentials.callsign))
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(GETADIF_URL)).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            if (code == 403) {
                throw new ClubLogAccessDeniedException("ClubLog denied log readback (HTTP 403).");
            }
            if (code == 413) {
                throw new ClubLogLogTooLargeException("ClubLog log is too large for readback (HTTP 413).");
            }
            if (code != 200) {
                throw new IOException("ClubLog readback failed (HTTP " + code + ").");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream log = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (log.size() + read > MAX_READBACK_BYTES) {
                        throw new ClubLogLogTooLargeException("ClubLog log is too large for readback.");
                    }
                    log.write(buffer, 0, read);
                }
                return log.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        return "ClubLogClient(kind=" + kind + ")";
    }

    /**
     * FT8 decode-alignment consensus over the decodes of one phase hypothesis. Each decode's
     * distance is where the station's signal sat relative to our slot boundary, in ms; a station
     * heard in several periods counts once, at the median of its offsets. The correction is the
     * negated median over stations (signals late against our boundary mean our clock runs
     * ahead), plus appliedOffsetMillis, the shift the audio timeline already carries. The bounds
     * are the ones the clock applies before taking the anchor: at least 5 stations, 3 periods, a
     * correction within 6500 ms and a dispersion of at most 250 ms.
     */
    public static AlignmentResult computeConsensus(List<ContactSnapshot> decodes, int appliedOffsetMillis) {
        java.util.LinkedHashMap<String, ArrayList<Double>> byStation = new java.util.LinkedHashMap<>();
        for (ContactSnapshot decode : decodes) {
            if (decode == null || decode.callsign.isEmpty() || Double.isNaN(decode.distance)) {
                continue;
            }
            byStation.computeIfAbsent(decode.callsign, k -> new ArrayList<>()).add(decode.distance);
        }
        if (byStation.isEmpty()) {
            return new AlignmentResult(false, 0, 0, 0, -1, 0d, 0, "No FT8 decodes in the analysed periods");
        }
        ArrayList<Double> stationOffsets = new ArrayList<>();
        for (ArrayList<Double> offsets : byStation.values()) {
            stationOffsets.add(median(offsets));
        }
        double center = median(stationOffsets);
        ArrayList<Double> deviations = new ArrayList<>();
        for (double offset : stationOffsets) {
            deviations.add(Math.abs(offset - center));
        }
        int dispersion = (int) Math.round(median(deviations));
        // Stations and periods are counted over the decodes that agree with the consensus; the
        // others count as errors.
        Set<String> stations = new LinkedHashSet<>();
        Set<Long> windows = new LinkedHashSet<>();
        int errors = 0;
        double score = 0d;
        for (ContactSnapshot decode : decodes) {
            if (decode == null || !byStation.containsKey(decode.callsign) || Double.isNaN(decode.distance)) {
                continue;
            }
            if (Math.abs(decode.distance - center) <= 250d) {
                stations.add(decode.callsign);
                windows.add(decode.timestampMs);
                score += Double.isNaN(decode.signalLevel) ? 0d : decode.signalLevel;
            } else {
                errors++;
            }
        }
        long correction = appliedOffsetMillis - Math.round(center);
        String reason = "";
        if (stations.size() < 5) {
            reason = "FT8 Decode Alignment needs 5 agreeing stations; found " + stations.size();
        } else if (windows.size() < 3) {
            reason = "FT8 Decode Alignment needs agreeing decodes in 3 periods; found " + windows.size();
        } else if (Math.abs(correction) > 6500L) {
            reason = "FT8 Decode Alignment correction " + correction + " ms is outside \u00b16500 ms";
        } else if (dispersion > 250) {
            reason = "FT8 Decode Alignment dispersion " + dispersion + " ms exceeds 250 ms";
        }
        int clamped = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, correction));
        return new AlignmentResult(reason.isEmpty(), clamped, (int) Math.round(center), stations.size(), windows.size(), dispersion, score, errors, reason);
    }

    /** Median of a non-empty list; the mean of the two middle values for an even count. */
    public static double median(List<Double> values) {
        ArrayList<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2d;
    }
}
