/*
 * Checks whether a POTA park or SOTA summit reference exists by fetching it from the matching
 * public API and reducing the JSON reply to a Result. lookup normalizes the input and rejects
 * implausible formats without any network access. It splits multi-reference values into separate
 * recursive lookups. Otherwise it issues one GET whose body is optionally gunzipped, capped in
 * size, decoded as UTF-8 and handed to parsePota or parseSota. Those parsers read the reply
 * through FlatJsonObject and accept it only when it echoes the requested reference.
 */
package app.belleto.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import unnamed.ServerRedirect;

final class ActivityReferenceLookupClient {
    private static final String POTA_ENDPOINT = "https://api.pota.app/park/";
    static final String SOTA_ENDPOINT = "https://api-db2.sota.org.uk/api/summits/";
    /**
     * Timeouts for the connection; when either expires, lookup throws an exception instead of
     * returning notFound.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * Ceiling on decoded response bytes, enforced by BoundedInputStream: a body of exactly 65,536
     * bytes passes, and one more byte aborts the read with an IOException.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Outcome of a lookup. found is false when the reference failed the local format check, the
     * server answered 404, the body was empty or null, or the reply named another reference.
     * Network and HTTP failures are thrown instead.
     */
    static final class Result {
        final String reference;
        final String name;
        final boolean found;
        final boolean active;

        private Result(String reference, String name, boolean found, boolean active) {
            // The reference is canonicalized through ActivityReferences, so a Result carries the
            // uppercase comma-joined form whatever case the caller or server used.
            this.reference = ActivityReferenceLookupClient.normalize(reference);
            this.name = name == null ? "" : name.trim();
            this.found = found;
            this.active = active;
        }

        static Result found(String reference, String name, boolean active) {
            return new Result(reference, name, true, active);
        }

        static Result notFound(String reference) {
            return new Result(reference, "", false, false);
        }
    }

    /**
     * Throws on I/O failure and on any non-2xx status other than 404, so callers can tell a
     * reference that does not exist (notFound) apart from one that could not be checked
     * (exception).
     */
    Result lookup(ActivityKind kind, String value) throws Exception {
        String reference = normalize(value);
        if (!isPlausible(kind, reference)) return Result.notFound(reference);
        List<String> references = ActivityReferences.list(reference);
        // Each part of a multi-reference value is looked up on its own, and one missing part makes
        // the whole value notFound. Names are joined with " + ", using a part's reference when it
        // has no name, and the result is active only if every part is. Example: "US-1234,US-5678"
        // with names A and B yields "A + B".
        if (references.size() > 1) {
            StringBuilder name = new StringBuilder();
            boolean active = true;
            for (String item : references) {
                // Recursion goes only one level deep, because each item is a single reference
                // whose list has size 1.
                Result result = lookup(kind, item);
                if (!result.found) return Result.notFound(reference);
                if (name.length() > 0) name.append(" + ");
                name.append(result.name.isEmpty() ? result.reference : result.name);
                active &= result.active;
            }
            return Result.found(reference, name.toString(), active);
        }
        // Any kind other than POTA uses the SOTA endpoint; isPlausible has already returned
        // notFound for kinds that are neither.
        String endpoint = kind == ActivityKind.POTA ? POTA_ENDPOINT : SOTA_ENDPOINT;
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(endpoint + reference)).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        // Because gzip is advertised the body may arrive compressed; responseStream reads
        // Content-Encoding to decide whether to unwrap it.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "BelleTo Android");
        try {
            int status = connection.getResponseCode();
            // A 404 means the service does not know the reference, so it yields notFound rather
            // than an error.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return Result.notFound(reference);
            if (status < 200 || status >= 300) {
                throw new IOException(kind.label + " reference lookup HTTP " + status);
            }
            // The size cap wraps the decompressed stream, so it limits decoded JSON bytes, not
            // bytes on the wire.
            try (InputStream input = new BoundedInputStream(
                    new BufferedInputStream(responseStream(connection)), MAX_RESPONSE_BYTES)) {
                String json = readUtf8(input);
                return kind == ActivityKind.POTA
                        ? parsePota(json, reference)
                        : parseSota(json, reference);
            }
        } finally {
            // Runs on every exit path, including the early 404 return and thrown exceptions.
            connection.disconnect();
        }
    }

    static String normalize(String value) {
        return ActivityReferences.normalize(value);
    }

    static boolean isPlausible(ActivityKind kind, String value) {
        // Normalizes again so raw user text can be passed in directly; only the format is checked
        // here, not existence.
        String reference = normalize(value);
        if (kind == ActivityKind.POTA) {
            List<String> references = ActivityReferences.list(reference);
            if (references.isEmpty()) return false;
            for (String item : references) {
                // Each POTA part must be two letters, a dash and four or five digits, and its
                // letters must pass StationJurisdiction.isIsoCountryCode. For example "us-1234
                // ca-12345" gives two parts that both match, while "US-123" fails on digit count.
                if (!item.matches("[A-Z]{2}-[0-9]{4,5}")
                        || !StationJurisdiction.isIsoCountryCode(item.substring(0, 2))) return false;
            }
            return true;
        }
        if (kind == ActivityKind.SOTA) {
            List<String> references = ActivityReferences.list(reference);
            // SOTA accepts exactly one reference: one to six letters or digits, a slash, one to
            // six letters or digits, a dash and exactly three digits, as in "W7W/KG-114". A
            // comma-separated list is refused.
            return references.size() == 1 && reference.matches("[A-Z0-9]{1,6}/[A-Z0-9]{1,6}-[0-9]{3}");
        }
        return false;
    }

    static Result parsePota(String json, String value) throws Exception {
        String requested = normalize(value);
        // An empty body or a literal JSON null counts as an unknown reference rather than a parse
        // failure.
        if (json == null || json.trim().isEmpty() || "null".equalsIgnoreCase(json.trim())) {
            return Result.notFound(requested);
        }
        FlatJsonObject object = FlatJsonObject.parse(json);
        String reference = normalize(object.string("reference", ""));
        // A reply naming a different or absent reference is notFound; a lowercase echo such as
        // "us-1234" still matches a request for "US-1234" after normalization.
        if (!requested.equals(reference)) return Result.notFound(requested);
        String name = object.string("name", object.string("parkName", "")).trim();
        // An absent or non-integer active field falls back to 1, so only a value that parses to 0
        // marks the park inactive.
        return Result.found(reference, name, object.integer("active", 1) != 0);
    }

    static Result parseSota(String json, String value) throws Exception {
        String requested = normalize(value);
        if (json == null || json.trim().isEmpty() || "null".equalsIgnoreCase(json.trim())) {
            return Result.notFound(requested);
        }
        FlatJsonObject object = FlatJsonObject.parse(json);
        // SOTA replies carry the code in summitCode instead of reference.
        String reference = normalize(object.string("summitCode", ""));
        if (!requested.equals(reference)) return Result.notFound(requested);
        String name = object.string("name", object.string("summitName", "")).trim();
        // valid is read as case-insensitive true or false; an absent field or any other text
        // counts as true, so only an explicit false marks the summit inactive.
        return Result.found(reference, name, object.bool("valid", true));
    }

    /**
     * Wraps the body in a GZIPInputStream only when Content-Encoding equals gzip, ignoring case
     * and surrounding spaces.
     */
    private static InputStream responseStream(HttpURLConnection connection) throws IOException {
        InputStream input = connection.getInputStream();
        String encoding = connection.getHeaderField("Content-Encoding");
        return encoding != null && "gzip".equalsIgnoreCase(encoding.trim())
                ? new GZIPInputStream(input) : input;
    }

    /**
     * Reads to end of stream in 4 KiB chunks and decodes the whole body as UTF-8 in one step, so a
     * multi-byte character split across chunks still decodes correctly.
     */
    private static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) >= 0) if (count > 0) output.write(buffer, 0, count);
        return output.toString("UTF-8");
    }

    private static final class BoundedInputStream extends FilterInputStream {
        private final long maxBytes;
        private long bytesRead;

        BoundedInputStream(InputStream input, long maxBytes) {
            super(input);
            this.maxBytes = maxBytes;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) countBytes(1);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0) countBytes(count);
            return count;
        }

        /**
         * The check runs after the bytes are already in the caller's buffer, but the IOException
         * aborts readUtf8, so they are never used.
         */
        private void countBytes(int count) throws IOException {
            bytesRead += count;
            if (bytesRead > maxBytes) throw new IOException("Reference lookup response exceeded "
                    + maxBytes + " bytes.");
        }
    }

    /**
     * Keeps the top-level fields of one JSON object as raw text. Strings are unescaped, while
     * numbers and booleans keep their literal spelling. Nested objects, arrays and null leave no
     * entry, so looking them up returns the fallback.
     */
    private static final class FlatJsonObject {
        private final Map<String, String> values;

        private FlatJsonObject(Map<String, String> values) { this.values = values; }

        static FlatJsonObject parse(String json) throws IOException {
            Parser parser = new Parser(json);
            return new FlatJsonObject(parser.parseObject());
        }

        String string(String key, String fallback) {
            String value = values.get(key);
            return value == null ? fallback : value;
        }

        /**
         * Example: a stored "0" yields 0, while "1.0" or "true" fail to parse and yield the
         * fallback.
         */
        int integer(String key, int fallback) {
            String value = values.get(key);
            if (value == null) return fallback;
            try { return Integer.parseInt(value); }
            catch (NumberFormatException ignored) { return fallback; }
        }

        boolean bool(String key, boolean fallback) {
            String value = values.get(key);
            if (value == null) return fallback;
            if ("true".equalsIgnoreCase(value)) return true;
            if ("false".equalsIgnoreCase(value)) return false;
            return fallback;
        }

        /**
         * Single-use cursor over the text: position only moves forward, and every error goes
         * through fail with the current offset.
         */
        private static final class Parser {
            private final String json;
            private int position;

            /**
             * A null input becomes empty text, so parseObject then fails when it expects the
             * opening brace.
             */
            Parser(String json) { this.json = json == null ? "" : json; }

            /**
             * Requires exactly one object, with whitespace allowed around it; anything after the
             * closing brace is an error. For a repeated key, a later non-null value overwrites the
             * earlier one.
             */
            Map<String, String> parseObject() throws IOException {
                Map<String, String> result = new HashMap<>();
                skipWhitespace();
                expect('{');
                skipWhitespace();
                if (consume('}')) return result;
                while (position < json.length()) {
                    String key = parseString();
                    skipWhitespace();
                    expect(':');
                    skipWhitespace();
                    String value = parseValue();
                    if (value != null) result.put(key, value);
                    skipWhitespace();
                    if (consume('}')) {
                        skipWhitespace();
                        if (position != json.length()) fail("Unexpected trailing content");
                        return result;
                    }
                    expect(',');
                    skipWhitespace();
                }
                // Reached only when input ends before a closing brace; fail always throws, so the
                // return that follows never runs.
                fail("Unterminated object");
                return result;
            }

            private String parseValue() throws IOException {
                if (position >= json.length()) fail("Missing value");
                char current = json.charAt(position);
                if (current == '"') return parseString();
                if (current == '{' || current == '[') {
                    // Nested values are skipped whole and return null, so their key is left out of
                    // the map.
                    skipNested(current, current == '{' ? '}' : ']');
                    return null;
                }
                // A bare literal runs up to the next comma or closing brace and is trimmed. For
                // example "  42 ," yields "42", and a bare null yields null, which drops the key.
                int start = position;
                while (position < json.length()) {
                    current = json.charAt(position);
                    if (current == ',' || current == '}') break;
                    position++;
                }
                String value = json.substring(start, position).trim();
                if (value.isEmpty()) fail("Missing value");
                return "null".equals(value) ? null : value;
            }

            private String parseString() throws IOException {
                expect('"');
                StringBuilder value = new StringBuilder();
                while (position < json.length()) {
                    char current = json.charAt(position++);
                    if (current == '"') return value.toString();
                    if (current != '\\') {
                        if (current < 0x20) fail("Control character in string");
                        value.append(current);
                        continue;
                    }
                    if (position >= json.length()) fail("Unterminated escape");
                    char escaped = json.charAt(position++);
                    switch (escaped) {
                        case '"': value.append('"'); break;
                        case '\\': value.append('\\'); break;
                        case '/': value.append('/'); break;
                        case 'b': value.append('\b'); break;
                        case 'f': value.append('\f'); break;
                        case 'n': value.append('\n'); break;
                        case 'r': value.append('\r'); break;
                        case 't': value.append('\t'); break;
                        case 'u': value.append(parseUnicode()); break;
                        default: fail("Invalid escape");
                    }
                }
                fail("Unterminated string");
                return value.toString();
            }

            private char parseUnicode() throws IOException {
                if (position + 4 > json.length()) fail("Incomplete unicode escape");
                int value = 0;
                for (int i = 0; i < 4; i++) {
                    int digit = Character.digit(json.charAt(position++), 16);
                    if (digit < 0) fail("Invalid unicode escape");
                    value = (value << 4) | digit;
                }
                return (char) value;
            }

            /**
             * Starts on the opening bracket and counts nesting of that bracket type only, ignoring
             * brackets inside strings, escaped quotes included. It leaves position just past the
             * matching closing bracket.
             */
            private void skipNested(char opening, char closing) throws IOException {
                int depth = 0; boolean inString = false; boolean escaped = false;
                while (position < json.length()) {
                    char current = json.charAt(position++);
                    if (inString) {
                        if (escaped) escaped = false;
                        else if (current == '\\') escaped = true;
                        else if (current == '"') inString = false;
                    } else if (current == '"') inString = true;
                    else if (current == opening) depth++;
                    else if (current == closing && --depth == 0) return;
                }
                fail("Unterminated nested value");
            }

            private void skipWhitespace() {
                while (position < json.length() && Character.isWhitespace(json.charAt(position))) {
                    position++;
                }
            }

            private boolean consume(char expected) {
                if (position < json.length() && json.charAt(position) == expected) {
                    position++; return true;
                }
                return false;
            }

            private void expect(char expected) throws IOException {
                if (!consume(expected)) fail("Expected '" + expected + "'");
            }

            /**
             * Always throws, so callers can treat a call to it as the end of their path.
             */
            private void fail(String message) throws IOException {
                throw new IOException(message + " at character " + position);
            }
        }
    }
}
