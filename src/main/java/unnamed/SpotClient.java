/*
 * Combines three things: HTTP calls for spot lists, a ClubLog POST and a POTA spot upload; string
 * keys for QSO records; and a set of helpers that only throw. The variant number given at
 * construction picks the branch taken by fetchSpots, formatSpot and onMessage. Every network
 * method resolves its address through ServerRedirect.url, sets fixed timeouts, checks the status
 * code, reads a body of limited size and disconnects in a finally block. Checked IOExceptions from
 * postClubLog and the throw helpers escape as unchecked throws through sneakyThrow.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public final class SpotClient implements ListCounter, MessageListener, Awaitable, FrameCallback {
    /**
     * Picks the behaviour: 17, 18 and any other value choose POTA, SOTA or WWFF in fetchSpots; 2
     * to 6 and other values choose the key format in formatSpot.
     */
    public final int variant;
    // Request bookkeeping of the spot-request client, reset under its lock before a manual send.
    public long lastRequestMs;
    public long lastResponseMs;
    public boolean pending;

    public SpotClient(int i) {
        this.variant = i;
    }

    /**
     * The second argument is ignored; the result matches the one-argument constructor.
     */
    public SpotClient(int i, Object ignored) {
        this.variant = i;
    }

    /**
     * The value is appended after the message, so throwIllegalArgument(5, "bad index: ") throws
     * with "bad index: 5".
     */
    public static void throwIllegalArgument(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }

    public static void throwIo(String message) {
        // sneakyThrow throws the checked IOException without a throws clause; the RuntimeException
        // return type only lets the call sit after "throw" and is never actually produced.
        throw sneakyThrow(new IOException(message));
    }

    /**
     * The parts are concatenated with no separator, so ("HTTP ", 404, " at ", "x") gives "HTTP 404
     * at x".
     */
    public static void throwIoFormatted(String prefix, Object first, Object second, Object third) {
        throw sneakyThrow(new IOException(prefix + first + second + third));
    }

    public static void throwIoCaused(String message, Throwable cause) {
        throw sneakyThrow(new IOException(message, cause));
    }

    public static void throwIllegalState(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void throwIllegalStateMessage(String message) {
        throw new IllegalStateException(message);
    }

    public static void failWithState(Object value, String message) {
        // Same message layout as throwIllegalState: message first, then the value.
        throw new IllegalStateException(new StringBuilder(message).append(value).toString().toString());
    }

    public static void raiseIo(String message) {
        throw sneakyThrow(new IOException(message));
    }

    public static void raiseIoCause(String message, Throwable cause) {
        throw sneakyThrow(new IOException(message, cause));
    }

    public static void raiseIoWithCause(String message, IOException cause) {
        throw sneakyThrow(new IOException(message, cause));
    }

    /**
     * The four parts are joined with no separators, as in throwIoFormatted.
     */
    public static void raiseIoFormatted(String prefix, String first, String second, String third) {
        throw sneakyThrow(new IOException(prefix + first + second + third));
    }

    /**
     * The network and parse failures of the fetch and upload paths are IOExceptions.
     */
    public static void fail(String message) {
        throw sneakyThrow(new IOException(message));
    }

    public static void failWith(String message, Exception cause) {
        throw sneakyThrow(new IOException(message, cause));
    }

    public static void raiseStateMessage(String message) {
        throw new IllegalStateException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    public static void raiseFailure(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The value is appended after the message, as in throwIllegalState.
     */
    public static void raiseState(String value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void raiseStateWithValue(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    public static void raiseIllegalMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * A malformed profile or archive is an error state; callers stop reading at it.
     */
    public static void logError(String message) {
        // Throws IllegalStateException with the message; nothing is written to the log.
        throw new IllegalStateException(message);
    }

    /**
     * Logs at info level under the "BelleTo" tag; a RuntimeException or LinkageError from Log is
     * dropped so logging never fails the caller.
     */
    public static void info(String message) {
        try {
            Log.i("BelleTo", message);
        } catch (RuntimeException | LinkageError unused) {
        }
    }

    /**
     * Sends body as a fixed-length POST and returns the status code with the response text; any
     * IOException leaves as an unchecked throw.
     */
    public static HttpResult postClubLog(String url, String contentType, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(url)).openConnection();
            try {
                // Redirects are not followed, so a 3xx status comes back to the caller as the
                // result code.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("User-Agent", "BelleTo/0.4.198");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                // From 400 upward the server's error body is read instead of the normal stream; if
                // there is no stream, the result has an empty body.
                InputStream responseStream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (responseStream == null) {
                    return new HttpResult(code, 0, "");
                }
                try (InputStream input = responseStream) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Reads 512 bytes at a time and fails before writing once the total would
                        // pass 4096 bytes: after 8 full reads (4096 bytes) any further byte
                        // throws.
                        if (stream.size() + read > 4096) {
                            throw new IOException("ClubLog response is too large.");
                        }
                        stream.write(buffer, 0, read);
                    }
                    return new HttpResult(code, 0, stream.toString(StandardCharsets.UTF_8.name()));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override // unnamed.ListCounter
    public int count(List list) {
        // Returns 5 only for a non-empty list whose every element passes FilterPredicate(3); an
        // empty list, or any failing element, gives 25.
        return (!list.isEmpty() && list.stream().allMatch(new FilterPredicate(3))) ? 5 : 25;
    }

    @Override // unnamed.MessageListener
    public void onMessage(String str) {
        // Both branches log the text as a warning under "BelleTo" and drop a RuntimeException or
        // LinkageError thrown by Log.
        switch (this.variant) {
            case 15:
                try {
                    Log.w("BelleTo", str);
                    break;
                } catch (RuntimeException | LinkageError unused) {
                    break;
                }
            default:
                try {
                    Log.w("BelleTo", str);
                } catch (RuntimeException | LinkageError unused2) {
                }
                break;
        }
    }

    @Override // unnamed.Awaitable
    public void await() throws InterruptedException {
        // Blocks the caller for a fixed 250 ms; an interrupt ends the wait early with
        // InterruptedException.
        Thread.sleep(250L);
    }

    @Override // unnamed.FrameCallback
    public void flush() {
    }

    public void pauseFor(long timeMillis) throws InterruptedException {
        Thread.sleep(timeMillis);
    }

    public List fetchSpots() throws IOException, JSONException {
        // Each branch uses an 8 s connect and 12 s read timeout, accepts only status 200 to 299,
        // reads at most 1048576 bytes (1 MiB) through readLimitedBody and disconnects in finally.
        switch (this.variant) {
            case 17:
                HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url("https://api.pota.app/spot/activator")).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "BelleTo Android");
                try {
                    int code = connection.getResponseCode();
                    if (code >= 200) {
                        if (code < 300) {
                            // POTA spots are parsed from the body alone; the SOTA and WWFF parsers
                            // also get the current time from Clock.source.
                            return AlignmentWindow.parsePotaSpots(AdifLotwUtils.readLimitedBody(connection, 1048576, "POTA spots response"));
                        }
                    }
                    // Reached for any status outside 200 to 299, for example 199, 301 or 503, and
                    // the message names the source and the status code.
                    throw new IOException("POTA spots HTTP " + code);
                } finally {
                    connection.disconnect();
                }
            case 18:
                HttpURLConnection connection2 = (HttpURLConnection) new URL(ServerRedirect.url("https://api-db2.sota.org.uk/api/spots/100/all%7Call?client=BelleTo&user=anon")).openConnection();
                connection2.setConnectTimeout(8000);
                connection2.setReadTimeout(12000);
                connection2.setRequestMethod("GET");
                connection2.setRequestProperty("Accept", "application/json");
                connection2.setRequestProperty("Accept-Encoding", "gzip");
                connection2.setRequestProperty("User-Agent", "BelleTo Android");
                try {
                    int code2 = connection2.getResponseCode();
                    if (code2 >= 200) {
                        if (code2 < 300) {
                            String body = AdifLotwUtils.readLimitedBody(connection2, 1048576, "SOTA spots response");
                            return StationUtils.parseSpotList(Clock.source.getAsLong(), body);
                        }
                    }
                    throw new IOException("SOTA spots HTTP " + code2);
                } finally {
                    connection2.disconnect();
                }
            default:
                HttpURLConnection connection3 = (HttpURLConnection) new URL(ServerRedirect.url("https://spots.wwff.co/static/spots.json")).openConnection();
                connection3.setConnectTimeout(8000);
                connection3.setReadTimeout(12000);
                connection3.setRequestMethod("GET");
                connection3.setRequestProperty("Accept", "application/json");
                connection3.setRequestProperty("Accept-Encoding", "gzip");
                connection3.setRequestProperty("User-Agent", "BelleTo Android");
                try {
                    int code3 = connection3.getResponseCode();
                    if (code3 >= 200) {
                        if (code3 < 300) {
                            String body2 = AdifLotwUtils.readLimitedBody(connection3, 1048576, "WWFF spots response");
                            return SpotUtils.parseSpots(Clock.source.getAsLong(), body2);
                        }
                    }
                    throw new IOException("WWFF spots HTTP " + code3);
                } finally {
                    connection3.disconnect();
                }
        }
    }

    public List d() throws IOException, JSONException {
        // Same result as fetchSpots, for the same variant.
        return fetchSpots();
    }

    public String keyOf(QsoRecord2 qsoRecord2) {
        return formatSpot(qsoRecord2);
    }

    public String formatSpot(QsoRecord2 qsoRecord2) {
        // Callsigns are upper-cased with Locale.US, so the key does not depend on the device's
        // locale (for example, Turkish casing of "i").
        switch (this.variant) {
            case 2:
                return qsoRecord2.callsign.toUpperCase(Locale.US);
            case 3:
                // The ADIF mode label is used only for RadioMode.OTHER; every other mode uses its
                // enum name, for example CW gives "CW".
                boolean mode = qsoRecord2.mode == RadioMode.OTHER;
                String mode2 = mode ? qsoRecord2.adifMode.label() : qsoRecord2.mode.name();
                String str = qsoRecord2.stationCallsign;
                String str2 = qsoRecord2.callsign;
                long j = qsoRecord2.startMillis;
                // Eight pipe-separated fields: station callsign, worked callsign, mode, compact
                // start date, band, normalized activity reference, park and location.
                return str + "|" + str2 + "|" + mode2 + "|" + DateUtils.format(DateUtils.compactDateFormatter, j) + "|" + qsoRecord2.resolvedBandName() + "|" + OperatorUtils.normalizeCallsigns(qsoRecord2.myActivityReference) + "|" + OperatorUtils.normalizeCallsigns(qsoRecord2.theirPotaPark) + "|" + StationUtils.normalizeCallsign(qsoRecord2.theirPotaLocation);
            case 4:
                return qsoRecord2.callsign.toUpperCase(Locale.US);
            case 5:
                return qsoRecord2.callsign.toUpperCase(Locale.US);
            case 6:
                // A contact on 20m with k1abc gives "K1ABC|" plus the band name that
                // resolvedBandName returns.
                return qsoRecord2.callsign.toUpperCase(Locale.US) + "|" + qsoRecord2.resolvedBandName();
            default:
                // Only this branch accepts a null record, for which it returns ""; the callsign is
                // returned without upper-casing.
                return qsoRecord2 == null ? "" : qsoRecord2.callsign;
        }
    }

    public void uploadPotaSpot(PotaSpot spot) throws IOException {
        SpotSupport.validatePotaSpot(spot);
        SpotSupport.validatePotaSpot(spot);
        // The frequency is checkedAt / 1000 printed with three decimals, then trailing zeros and a
        // bare dot are removed: 14074000 gives "14074.000", then "14074"; 7185500 gives "7185.5".
        // Because %.3f always prints a fractional part, only fractional zeros are removed.
        byte[] bytes = ("{\"activator\":" + SpotSupport.quoteJson(spot.login) + ",\"spotter\":" + SpotSupport.quoteJson(spot.login) + ",\"frequency\":" + SpotSupport.quoteJson(String.format(Locale.US, "%.3f", Double.valueOf(spot.checkedAt / 1000.0d)).replaceAll("0+$", "").replaceAll("\\.$", "")) + ",\"reference\":" + SpotSupport.quoteJson(spot.passwordCiphertext) + ",\"mode\":" + SpotSupport.quoteJson(spot.passwordIv) + ",\"source\":\"Web\",\"comments\":" + SpotSupport.quoteJson(spot.checkedStation) + "}").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url("https://api.pota.app/spot")).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The exact body length is announced before writing, so the JSON bytes must be built in
        // full first.
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", "BelleTo Android");
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int code = connection.getResponseCode();
            // A 2xx status reads the normal stream and any other status reads the error stream; a
            // null stream counts as an empty body.
            InputStream errorStream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String responseBody = errorStream == null ? "" : SpotSupport.readLimitedUtf8(errorStream);
            if (code < 200 || code >= 300) {
                StringBuilder builder = new StringBuilder();
                builder.append("POTA spot HTTP ");
                builder.append(code);
                if (!responseBody.isEmpty()) {
                    builder.append(": ");
                    // Runs of whitespace collapse to one space and the text is cut to 160
                    // characters, so the exception message stays one bounded line.
                    String sanitized = responseBody.replaceAll("\\s+", " ").trim();
                    if (sanitized.length() > 160) {
                        sanitized = sanitized.substring(0, 160);
                    }
                    builder.append(sanitized);
                }
                throw new IOException(builder.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
