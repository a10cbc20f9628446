/*
 * Wraps one HttpExchange. The first path segment becomes host, and the query and fully read body
 * are kept. query, form and multipart decode them into maps. reply sends headers, status and
 * content, then closes the exchange, sending no body for null or empty content or for 204 and 304.
 */
package localservers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the stand-in servers, as asked of http://127.0.0.1:port/<server>/<path>: the
 * server the app named, its path and query, the headers and body, and the reply.
 */
public final class Call {
    public final String method;
    public final String host;
    public final String path;
    public final String rawQuery;
    public final Headers headers;
    public final byte[] body;
    private final HttpExchange exchange;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawPath();
        int slash = raw.indexOf('/', 1);
        this.host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        this.path = slash < 0 ? "/" : raw.substring(slash);
        this.rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        this.headers = exchange.getRequestHeaders();
        try (InputStream input = exchange.getRequestBody()) {
            this.body = input.readAllBytes();
        }
    }

    /** The path with its query, as the app wrote it after the server name. */
    public String pathAndQuery() {
        return rawQuery.isEmpty() ? path : path + "?" + rawQuery;
    }

    /** The query's fields; QRZ separates them with ';', the others with '&'. */
    public Map<String, String> query() {
        return fields(rawQuery, "[&;]");
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public Map<String, String> form() {
        return fields(new String(body, StandardCharsets.UTF_8), "&");
    }

    /** The parts of a multipart/form-data body by name, each as its bytes. */
    public Map<String, byte[]> multipart() {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            byte[] crlfcrlf = {'\r', '\n', '\r', '\n'};
            int headerEnd = indexOf(body, crlfcrlf, start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int nameAt = partHeaders.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = partHeaders.substring(nameAt + 6, partHeaders.indexOf('"', nameAt + 6));
                int contentStart = headerEnd + 4;
                int contentEnd = next - 2; // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name, content);
            }
            position = next;
        }
        return parts;
    }

    public void reply(int status, String contentType, String text, String... headerPairs) throws IOException {
        reply(status, contentType, text == null ? null : text.getBytes(StandardCharsets.UTF_8), headerPairs);
    }

    /** Sends the status, the headers given as name, value pairs and the body (none when null). */
    public void reply(int status, String contentType, byte[] content, String... headerPairs) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            exchange.getResponseHeaders().set(headerPairs[i], headerPairs[i + 1]);
        }
        boolean empty = content == null || status == 304 || status == 204;
        exchange.sendResponseHeaders(status, empty ? -1 : content.length == 0 ? -1 : content.length);
        if (!empty && content.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(content);
            }
        }
        exchange.close();
    }

    private static Map<String, String> fields(String text, String separators) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split(separators)) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
