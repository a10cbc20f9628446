package localservers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the servers that only hand out published files and feeds: the POTA, SOTA, WWFF
 * and WWBOTA catalogues and reference pages, the SOTA and WWFF spot feeds, NOAA's space weather
 * products, NWS alerts and the map tiles. A test puts a document in under the address the app
 * names; a GET returns it with its ETag and Last-Modified, and a conditional GET that still
 * matches is answered 304 Not Modified.
 */
public final class DocumentServer implements LocalServers.Endpoint {
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private record Document(String contentType, byte[] content, String etag, Instant modified) {
    }

    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    /** What was answered, in order: the status and the address, e.g. "304 pota.app/all_parks_ext.csv". */
    public final List<String> served = new CopyOnWriteArrayList<>();

    /** Publishes text at address (as the app writes it, e.g. "https://pota.app/all_parks_ext.csv"). */
    public void put(String address, String contentType, String text) {
        put(address, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String address, String contentType, byte[] content) {
        Document old = documents.get(key(address));
        Instant modified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        if (old != null && !modified.isAfter(old.modified)) {
            modified = old.modified.plusSeconds(1);
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(content)) + "-" + content.length + "\"";
        documents.put(key(address), new Document(contentType, content.clone(), etag, modified));
    }

    public void remove(String address) {
        documents.remove(key(address));
    }

    @Override
    public boolean serve(Call call) throws IOException {
        if (!"GET".equals(call.method)) {
            return false;
        }
        Document document = documents.get(call.host + call.pathAndQuery());
        if (document == null) {
            return false;
        }
        String lastModified = HTTP_DATE.format(ZonedDateTime.ofInstant(document.modified, ZoneOffset.UTC));
        String ifNoneMatch = call.headers.getFirst("If-None-Match");
        String ifModifiedSince = call.headers.getFirst("If-Modified-Since");
        boolean unchanged;
        if (ifNoneMatch != null) {
            unchanged = Arrays.asList(ifNoneMatch.split("\\s*,\\s*")).contains(document.etag);
        } else {
            unchanged = ifModifiedSince != null && !document.modified.isAfter(parseDate(ifModifiedSince));
        }
        served.add((unchanged ? 304 : 200) + " " + call.host + call.pathAndQuery());
        if (unchanged) {
            call.reply(304, null, (byte[]) null, "ETag", document.etag, "Last-Modified", lastModified);
        } else {
            call.reply(200, document.contentType, document.content, "ETag", document.etag, "Last-Modified", lastModified);
        }
        return true;
    }

    private static Instant parseDate(String text) {
        try {
            return ZonedDateTime.parse(text.trim(), HTTP_DATE).toInstant();
        } catch (DateTimeParseException unreadable) {
            return Instant.MIN;
        }
    }

    private static String key(String address) {
        int scheme = address.indexOf("://");
        return scheme < 0 ? address : address.substring(scheme + 3);
    }
}
