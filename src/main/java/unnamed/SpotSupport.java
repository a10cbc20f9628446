package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One class serves several roles chosen by kind: a key or token compared by identity, the
 * database and job callbacks, the plain view-model factory that AndroidViewModelFactory extends,
 * and, through the two-long constructor, a radio's receive and transmit frequency state.
 */
public class SpotSupport extends DatabaseCallback implements ContextKey {
    public final int kind;
    // Frequency state: what the radio reports for receive and for transmit, in Hz.
    public final long receiveHz;
    public final long transmitHz;

    public SpotSupport(int kind) {
        // As the operator database's callback (kind 1) it only keeps Room's default hooks; it
        // prunes no WorkManager rows.
        super(false);
        this.kind = kind;
        this.receiveHz = 0L;
        this.transmitHz = 0L;
    }

    public SpotSupport(long receiveHz, long transmitHz) {
        super(false);
        this.kind = -1;
        this.receiveHz = receiveHz;
        this.transmitHz = transmitHz;
    }

    /**
     * The plain factory: builds the model through its public no-argument constructor. Each
     * reflection failure is rethrown with the class named, as AndroidViewModelFactory does.
     */
    public ResourceOwner a(Class c) {
        try {
            return (ResourceOwner) c.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException
                 | InvocationTargetException e) {
            throw new RuntimeException("Cannot create an instance of " + c, e);
        }
    }

    /**
     * Spot callsigns compare case-blind and without surrounding spaces; a missing callsign on
     * either side matches nothing.
     */
    public static boolean matchesCallsign(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        String a = first.trim();
        return !a.isEmpty() && a.toUpperCase(Locale.US).equals(second.trim().toUpperCase(Locale.US));
    }

    /**
     * Reads the whole stream as UTF-8, keeping at most 64 KiB: a server's reply is only shown in
     * short error messages, so a longer body is cut rather than held in memory.
     */
    public static String readLimitedUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int limit = 65536;
        int read;
        while (out.size() < limit && (read = input.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * A POTA spot needs the activator's callsign, the park reference, the mode and a positive
     * frequency before it is sent; anything missing is refused here rather than by the server.
     */
    public static void validatePotaSpot(PotaSpot spot) {
        if (spot == null) {
            throw new IllegalArgumentException("POTA spot is required.");
        }
        if (spot.login == null || spot.login.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs the activator callsign.");
        }
        if (spot.passwordCiphertext == null || spot.passwordCiphertext.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs a park reference.");
        }
        if (spot.passwordIv == null || spot.passwordIv.trim().isEmpty()) {
            throw new IllegalArgumentException("POTA spot needs a mode.");
        }
        if (spot.checkedAt <= 0L) {
            throw new IllegalArgumentException("POTA spot needs a frequency.");
        }
    }

    /**
     * The PSK Reporter reports the spots map can place, in their order: those whose receiver
     * locator is a Maidenhead locator (a report without one has no position to draw).
     */
    public static java.util.ArrayList filterVisible(java.util.ArrayList reports) {
        java.util.ArrayList visible = new java.util.ArrayList();
        for (Object item : reports) {
            SpotMessage report = (SpotMessage) item;
            if (report != null && isLocator(report.grid)) {
                visible.add(report);
            }
        }
        return visible;
    }

    /**
     * Whether the text starts with a Maidenhead locator: a field pair A-R, then optionally a square
     * digit pair; the subsquare letters beyond that do not change the position's existence.
     */
    public static boolean isLocator(String locator) {
        if (locator == null) {
            return false;
        }
        String value = locator.trim().toUpperCase(Locale.US);
        if (value.length() < 2) {
            return false;
        }
        char a = value.charAt(0);
        char b = value.charAt(1);
        if (a < 'A' || a > 'R' || b < 'A' || b > 'R') {
            return false;
        }
        if (value.length() >= 4) {
            char c = value.charAt(2);
            char d = value.charAt(3);
            return c >= '0' && c <= '9' && d >= '0' && d <= '9';
        }
        return true;
    }

    /**
     * Quotes the text as a JSON string; null becomes the JSON literal null.
     */
    public static String quoteJson(String value) {
        if (value == null) {
            return "null";
        }
        return org.json.JSONObject.quote(value);
    }

    @Override
    public String toString() {
        return kind >= 0 ? "SpotSupport(" + kind + ")" : "FrequencyState(rx=" + receiveHz + ", tx=" + transmitHz + ")";
    }

    /**
     * The POTA park catalog from its CSV (reference, name, active, entityId, locationDesc,
     * latitude, longitude, grid, in any order after the header). Columns are found by header
     * name, so added columns are ignored; a header without reference, latitude and longitude
     * rejects the file. Rows whose park is marked inactive (active 0) or has no valid reference and
     * coordinates are skipped. More than 200000 parks fail the read, so a partial catalog is never
     * returned.
     */
    public static java.util.List parsePotaCatalog(java.io.InputStreamReader streamReader) throws IOException {
        java.util.ArrayList parks = new java.util.ArrayList();
        try (LineReader reader = new LineReader(streamReader)) {
            PostTxRecovery headerRead = reader.readLine();
            if (headerRead == null || headerRead.pending) {
                throw new IOException("POTA park catalog header is missing");
            }
            java.util.ArrayList header = ReferenceListReader.splitCsvFields(headerRead.message.replace("\ufeff", ""));
            java.util.HashMap columns = new java.util.HashMap();
            for (int index = 0; index < header.size(); index++) {
                columns.put(((String) header.get(index)).trim().toLowerCase(java.util.Locale.US), index);
            }
            Integer referenceCol = (Integer) columns.get("reference");
            Integer nameCol = (Integer) columns.get("name");
            Integer activeCol = (Integer) columns.get("active");
            Integer locationCol = (Integer) columns.get("locationdesc");
            Integer latitudeCol = (Integer) columns.get("latitude");
            Integer longitudeCol = (Integer) columns.get("longitude");
            if (referenceCol == null || latitudeCol == null || longitudeCol == null) {
                throw new IOException("POTA park catalog header is invalid");
            }
            while (true) {
                PostTxRecovery line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.pending) {
                    continue;
                }
                java.util.ArrayList fields = ReferenceListReader.splitCsvFields(line.message);
                String reference = csvField(fields, referenceCol).toUpperCase(java.util.Locale.US);
                if (reference.isEmpty() || "0".equals(csvField(fields, activeCol))) {
                    continue;
                }
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                try {
                    latitude = Double.parseDouble(csvField(fields, latitudeCol));
                } catch (NumberFormatException ignored) {
                }
                try {
                    longitude = Double.parseDouble(csvField(fields, longitudeCol));
                } catch (NumberFormatException ignored) {
                }
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90.0
                        || Math.abs(longitude) > 180.0) {
                    continue;
                }
                if (parks.size() >= 200000) {
                    throw new IOException("POTA park catalog exceeds park limit");
                }
                parks.add(new PotaPark(reference, csvField(fields, nameCol), csvField(fields, locationCol), latitude, longitude));
            }
        }
        return java.util.Collections.unmodifiableList(parks);
    }

    // A trimmed CSV field, or "" when the column is absent or the row is short.
    private static String csvField(java.util.List fields, Integer column) {
        if (column == null || column >= fields.size()) {
            return "";
        }
        return ReferenceListReader.trimOrEmpty((String) fields.get(column));
    }
}
