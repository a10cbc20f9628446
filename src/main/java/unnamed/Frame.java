package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A context key made by number. Keys compare by identity, so each static instance (such as
 * ContextKeyElement.key, kind 27) is a key of its own; kind only names it in diagnostics.
 */
public final class Frame implements ContextKey {
    public final int kind;

    public Frame(int kind) {
        this.kind = kind;
    }

    /** The QRZ XML callbook service: a login and each lookup are one GET each. */
    public static final String QRZ_XML_URL = "https://xmldata.qrz.com/xml/current/";

    /**
     * Logs in to the QRZ XML service. The reply carries the session key, or the server's error
     * and message; a network or parse failure is thrown as it is.
     */
    public static DecoderCore qrzLoginRequest(String username, String password) {
        return qrzRequest(QRZ_XML_URL + "?username=" + encode(username) + ";password=" + encode(password)
                + ";agent=BelleTo", 0L);
    }

    /**
     * Looks up one callsign with a session key. An expired key comes back as an empty session
     * key with the server's error, which the caller answers with a fresh login.
     */
    public static DecoderCore qrzLookupRequest(long time, String sessionKey, String call) {
        return qrzRequest(QRZ_XML_URL + "?s=" + encode(sessionKey) + ";callsign=" + encode(call), time);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static DecoderCore qrzRequest(String address, long time) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerRedirect.url(address)).openConnection();
            try {
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(8_000);
                connection.setRequestProperty("Accept", "text/xml");
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("QRZ XML service returned HTTP " + status + '.');
                }
                try (InputStream body = connection.getInputStream()) {
                    return parseQrzReply(body, time);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | XmlPullParserException failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Reads the Session block (Key, Error, Message) and, for a lookup, the Callsign block into a
     * QrzRecord stamped with time. Absent fields read as empty strings.
     */
    private static DecoderCore parseQrzReply(InputStream body, long time)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(body, StandardCharsets.UTF_8.name());
        Map<String, String> session = new HashMap<>();
        Map<String, String> station = null;
        Map<String, String> current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("Session".equals(tag)) {
                current = session;
            } else if ("Callsign".equals(tag)) {
                station = new HashMap<>();
                current = station;
            } else if (current != null) {
                current.put(tag.toLowerCase(java.util.Locale.US), parser.nextText().trim());
            }
        }
        DecoderCore reply = new DecoderCore("", "", "", "", "");
        reply.sessionKey = session.getOrDefault("key", "");
        reply.error = session.getOrDefault("error", "");
        reply.message = session.getOrDefault("message", "");
        if (station != null) {
            reply.station = new QrzRecord(station.get("call"),
                    join(station.get("fname"), station.get("name")), station.get("nickname"),
                    station.get("aliases"), station.get("addr2"), station.get("state"),
                    station.get("country"), station.get("grid"), station.get("county"),
                    station.get("dxcc"), station.get("class"), station.get("expdate"),
                    station.get("qslmgr"), "1".equals(station.get("eqsl")),
                    "1".equals(station.get("mqsl")), station.get("moddate"), time);
        }
        return reply;
    }

    private static String join(String first, String last) {
        String a = first == null ? "" : first.trim();
        String b = last == null ? "" : last.trim();
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " " + b;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    @Override
    public final String toString() {
        return "ContextKey#" + kind;
    }
}
