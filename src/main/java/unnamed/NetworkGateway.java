/*
 * Gathers the app's outbound network calls and a few small callbacks in one class, where an int
 * variant picks the behaviour. sendPskReport sends UDP report packets. fetchPotaParks,
 * fetchSotaSummits and fetchWeatherAlerts make GET requests for public catalogs and alerts, and
 * postQrzRequest posts form data to the QRZ logbook API and checks the reply. Every HTTP URL first
 * passes through ServerRedirect.url, and each fetch and post disconnects its connection in a
 * finally block. The variant also decides how onMessage logs and which radio driver resolve builds
 * for a USB CAT port; variant 28 probes three openers in turn.
 */
package unnamed;

import android.util.Log;

import app.belleto.app.QrzLogbookWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves whichever interface a caller needs, and only onMessage and resolve read
 * variant.
 */
public final class NetworkGateway implements MessageSink, MessageListener, ItemResolver,
        ConnectionFactory, QsoStateFormatter, ThrowingFunction {

    /**
     * Sends a PSK Reporter packet over UDP port 4739 to the first resolved address
     * that is public (not local, private, multicast or IPv6 unique-local).
     */
    public static void sendPskReport(byte[] packet) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A configured redirect target takes precedence and skips the DNS lookup and address
            // filtering; the packet goes to that socket address as is.
            java.net.InetSocketAddress redirect = ServerRedirect.datagramTarget();
            if (redirect != null) {
                socket.send(new DatagramPacket(packet, packet.length, redirect));
                return;
            }
            InetAddress destination = null;
            // Addresses are checked in resolver order and the first public one wins; a host that
            // cannot be resolved makes getAllByName throw UnknownHostException.
            for (InetAddress candidate : InetAddress.getAllByName("report.pskreporter.info")) {
                if (candidate == null || candidate.isAnyLocalAddress()
                        || candidate.isLoopbackAddress() || candidate.isLinkLocalAddress()
                        || candidate.isSiteLocalAddress() || candidate.isMulticastAddress()) {
                    continue;
                }
                byte[] address = candidate.getAddress();
                // A 16-byte address is IPv6, and masking the low bit of the first byte matches
                // both 0xFC and 0xFD (0xFD & 0xFE = 0xFC), which is the unique-local range.
                if (address.length == 16 && (address[0] & 0xFE) == 0xFC) {
                    continue;
                }
                destination = candidate;
                break;
            }
            if (destination == null) {
                // Reached when every resolved address was filtered out.
                SpotClient.raiseIo("PSK Reporter DNS did not resolve to a public destination.");
            }
            // The try-with-resources closes the socket whether or not the send succeeds.
            socket.send(new DatagramPacket(packet, packet.length, destination, 4739));
        }
    }

    /**
     * Fixed at construction; it selects the branch in onMessage and in resolve.
     */
    public final int variant;

    public NetworkGateway(int variant) {
        this.variant = variant;
    }

    /** The second argument is not used. */
    public NetworkGateway(int variant, Object unused) {
        this.variant = variant;
    }

    @Override
    public HttpURLConnection openConnection2(URL endpoint) throws IOException {
        // Only the URL is rewritten here; no timeouts or headers are set, so the caller configures
        // the returned connection.
        return (HttpURLConnection) new URL(ServerRedirect.url(endpoint.toString())).openConnection();
    }

    @Override
    public  String formatQsoState(List<CoroutineJob> sessions) {
        // Null and empty lists get the same placeholder text as a list that holds only nulls (see
        // the length check at the end).
        if (sessions == null || sessions.isEmpty()) {
            return "No QSO state is available in this operating session.";
        }
        StringBuilder report = new StringBuilder();
        for (CoroutineJob session : sessions) {
            if (session == null) continue;
            QsoState phase = session.phase;
            String activityReference = session.activityName;
            long frequencyHz = session.frequencyHz;
            CallDirection direction = session.direction;
            // Sessions are separated by a blank line, and the first one gets no separator.
            if (report.length() > 0) report.append("\n\n");
            report.append(session.callsign).append("  ").append(session.mode);
            if (direction != null) report.append("  ").append(direction.label);
            report.append("  ").append(session.station.label)
                    .append("\n  Started ").append(AlignmentWindow.formatTimestamp(session.startedMillis))
                    .append("  Updated ").append(AlignmentWindow.formatTimestamp(session.updatedMillis));
            // Zero or negative means no frequency is known. For example, 14,074,000 Hz prints as
            // 14.074000 MHz, and the US locale forces a decimal point.
            if (frequencyHz > 0L) {
                report.append("\n  Frequency ")
                        .append(String.format(Locale.US, "%.6f MHz",
                                frequencyHz / 1_000_000.0d));
            }
            // The activity continues the current line, after the frequency when one was printed.
            if (!activityReference.isEmpty()) {
                report.append("  Activity ").append(session.activityMode.label)
                        .append(" ").append(activityReference);
            }
            if (phase != null) report.append("\n  Phase ").append(phase.label);
            QsoRecord2 qso = session.qso;
            if (qso != null) {
                report.append("\n  Logged ")
                        .append(AlignmentWindow.formatTimestamp(qso.endMillis))
                        .append("  ").append(qso.resolvedBandName())
                        .append("  sent ").append(qso.rstSent)
                        .append("  received ").append(qso.rstReceived);
            } else if (session.closeoutRetained) {
                // Shown only when no QSO is attached but the session kept its closeout context.
                report.append("\n  Logged QSO deleted; operational closeout context retained");
            }
            // Each spot gets its own line, indented four spaces under its session.
            for (SpotRecord5 entry : session.spots) {
                report.append("\n    ")
                        .append(AlignmentWindow.formatTimestamp(entry.timestamp))
                        .append("  ").append(entry.source)
                        .append("  ").append(entry.text);
            }
        }
        // Catches lists whose entries were all null, since those leave the builder empty.
        if (report.length() == 0) return "No QSO state is available in this operating session.";
        return report.toString();
    }

    /** Reads the attached radio's status and formats it as a reply. */
    @Override
    public  Object apply(RuntimeServiceHub controller) throws IOException {
        // The hub's target must be a RadioControl2 or the cast throws ClassCastException; an
        // IOException from reading the radio reaches the caller.
        RadioStatus2 json = ((RadioControl2) controller.target).readState(false);
        return "Radio reply:\n" + json.model + "\n" + json.describe();
    }

    @Override
    public void onMessage(String message) {
        // Variants 2 and 4 both write an Android warning log under the BelleTo tag and swallow
        // runtime and linkage errors, so a logging failure never reaches the caller; every other
        // variant forwards to QrzLogbookWorker.logEvent.
        switch (this.variant) {
            case 2:
                try {
                    Log.w("BelleTo", message);
                } catch (RuntimeException | LinkageError ignored) {
                }
                break;
            case 4:
                try {
                    Log.w("BelleTo", message);
                } catch (RuntimeException | LinkageError ignored) {
                }
                break;
            default:
                QrzLogbookWorker.logEvent(message);
                break;
        }
    }

    @Override
    public void write(String packet) {
    }

    @Override
    public RadioControl2 resolve(UsbCatPort port) {
        // Variants 21 to 27 each build one fixed driver without probing. Any variant not listed
        // builds a QmxRadio whose listener is a NetworkGateway with variant 18, so its messages
        // reach QrzLogbookWorker.logEvent through the default branch of onMessage.
        switch (this.variant) {
            case 21: return new Ic718Radio(port, 0x5E);
            case 22: return new Ic7100Radio(port, 0x88);
            case 23: return new IcomRadio(port, 0x98, new SpotClient(26), 2);
            case 24: return new Ic9700Radio(port, 0xA2);
            case 25: return new Ic905Band(port, 0xAC);
            case 26: return new XieguG90Radio2(port, 0x70, false, null);
            case 27: return new IC706MkIIGRadio(port, 0x58);
            case 28:
                // Tries each identity probe in turn; a read-ID failure is preferred over the combined error.
                IOException roleError = new IOException("Serial transport did not return a supported radio-specific identity.");
                RadioControl2 identity = null;
                CivNoReadIdException readIdFailure = null;
                // The openers throw IOException without declaring it; the dead throws let the
                // catch clauses compile.
                try {
                    if (false) throw (IOException) null;
                    // If the first probe succeeds, identity is returned at once and roleError is
                    // dropped without being thrown.
                    identity = BelletoUtils.openQrpLabsRadio(port);
                } catch (IOException primary) {
                    roleError.addSuppressed(primary);
                    try {
                        if (false) throw (IOException) null;
                        identity = BelletoUtils.openIcomRadio(port);
                    } catch (IOException standard) {
                        // Only the second probe's failure is checked for a read-ID error: a radio
                        // that answered the frequency query at the IC-718 default but not Read ID.
                        // Every failure is still attached to roleError as suppressed.
                        if (standard instanceof CivFrequencyResponseException noReadId) {
                            readIdFailure = new CivNoReadIdException(noReadId.frequencyHz, noReadId);
                        }
                        roleError.addSuppressed(standard);
                        try {
                            if (false) throw (IOException) null;
                            identity = openXieguG90(port);
                        } catch (IOException fallback) {
                            roleError.addSuppressed(fallback);
                            if (readIdFailure != null) {
                                // Once all three probes fail, the read-ID error is thrown when
                                // there is one; otherwise roleError is thrown, carrying the three
                                // failures as suppressed exceptions.
                                throw sneakyThrow(readIdFailure);
                            }
                            throw sneakyThrow(roleError);
                        }
                    }
                }
                return identity;
            default:
                return new QmxRadio(port, "", null, new NetworkGateway(18));
        }
    }

    /**
     * The last serial probe: a Xiegu G90 at its factory CI-V address 70 and 19,200 baud. It has no
     * Icom Read ID, so its own model query (which rejects anything but a G90/G90S) verifies it.
     */
    public static RadioControl2 openXieguG90(UsbCatPort port) {
        // The port speed is changed only when it differs, so a port already at 19,200 is left
        // alone.
        if (port.baudRate != 19_200) {
            port.setBaudRate(19_200);
        }
        XieguG90Radio2 radio = new XieguG90Radio2(port, 0x70, false, null);
        radio.detectModel();
        return radio;
    }

    /**
     * Conditional GET of the park catalog. Null or blank validators are not sent, a 304 returns an
     * unchanged result with no parks, and a 2xx body is parsed as UTF-8 CSV.
     */
    public ImmutableSearchQuery fetchPotaParks(String etag, String lastModified) throws IOException {
        URL url = new URL(ServerRedirect.url("https://pota.app/all_parks_ext.csv"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/csv");
            connection.setRequestProperty("User-Agent", "BelleTo Android");
            if (etag != null && !etag.trim().isEmpty()) connection.setRequestProperty("If-None-Match", etag.trim());
            if (lastModified != null && !lastModified.trim().isEmpty()) {
                connection.setRequestProperty("If-Modified-Since", lastModified.trim());
            }
            int http = connection.getResponseCode();
            String responseEtag = connection.getHeaderField("ETag");
            String responseLastModified = connection.getHeaderField("Last-Modified");
            // 304 is checked before the 2xx range test, so it is not treated as an error; the
            // response's own ETag and Last-Modified come back for the next request.
            if (http == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ImmutableSearchQuery(true, Collections.emptyList(),
                        responseEtag, responseLastModified, 0);
            }
            if (http < 200 || http >= 300) throw new IOException("POTA complete park catalog HTTP " + http);
            // 33,554,432 bytes is 32 MiB. An unknown length reports -1 and passes this check, so
            // the body is read through the stream wrapper regardless.
            if (connection.getContentLengthLong() > 33_554_432L) {
                throw new IOException("POTA complete park catalog exceeds size limit");
            }
            try (InputStream rawInput = new SizeLimitedInputStream(
                    connection.getInputStream(), 0)) {
                List<PotaPark> parks = SpotSupport.parsePotaCatalog(
                        new InputStreamReader(rawInput, StandardCharsets.UTF_8));
                return new ImmutableSearchQuery(false, parks, responseEtag, responseLastModified, 0);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same conditional-GET flow as fetchPotaParks, but the validators are normalized through
     * SotaCatalogParser, the declared-length cap is 64 MiB, and parsed summits go into cache with
     * only their count returned.
     */
    public LookupRequest fetchSotaSummits(String etag, String lastModified, ActionDispatcher cache)
            throws IOException {
        URL url = new URL(ServerRedirect.url("https://storage.sota.org.uk/summitslist.csv"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/csv");
            connection.setRequestProperty("User-Agent", "BelleTo Android");
            // A validator header is sent only when its normalized value is non-empty.
            if (!SotaCatalogParser.normalizeHeader(etag).isEmpty()) {
                connection.setRequestProperty("If-None-Match", SotaCatalogParser.normalizeHeader(etag));
            }
            if (!SotaCatalogParser.normalizeHeader(lastModified).isEmpty()) {
                connection.setRequestProperty("If-Modified-Since", SotaCatalogParser.normalizeHeader(lastModified));
            }
            int http = connection.getResponseCode();
            String responseEtag = connection.getHeaderField("ETag");
            String responseLastModified = connection.getHeaderField("Last-Modified");
            if (http == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Returns a count of 0 with the unchanged flag set, and cache is not touched.
                return new LookupRequest(0, responseEtag, responseLastModified, true);
            }
            if (http < 200 || http >= 300) throw new IOException("SOTA summit catalog HTTP " + http);
            if (connection.getContentLengthLong() > 67_108_864L) {
                throw new IOException("SOTA summit catalog exceeds size limit");
            }
            try (InputStream rawInput = new SizeLimitedInputStream(
                    connection.getInputStream(), 1)) {
                int count = SotaCatalogParser.parseSummits(
                        new InputStreamReader(rawInput, StandardCharsets.UTF_8), cache);
                return new LookupRequest(count, responseEtag, responseLastModified, false);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unconditional GET of active alerts with actual status. fetchedAtUtc is passed through to the
     * parser, and the body read is capped at 8 MiB.
     */
    public NwsAlertSet fetchWeatherAlerts(long fetchedAtUtc) throws IOException {
        URL url = new URL(ServerRedirect.url("https://api.weather.gov/alerts/active?status=actual"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/geo+json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent",
                    "BelleTo Android (https://apps.example/ft-client)");
            int http = connection.getResponseCode();
            // Any non-2xx status becomes an IOException before the body is read.
            if (http < 200 || http >= 300) throw new IOException("NWS alerts HTTP " + http);
            return NwsAlertSet.parseAlerts(
                    fetchedAtUtc, AdifLotwUtils.readLimitedBody(connection, 8 * 1024 * 1024, "NWS alerts response"));
        } finally {
            connection.disconnect();
        }
    }

    /** Throws an IOException built from the three parts without declaring it. */
    public static void throwIo(String detail, Object field, Object value) {
        // The parts are joined with no separator, so "bad " + "mode" + 3 gives "bad mode3"; the
        // method never returns normally.
        throw sneakyThrow(new IOException(detail + field + value));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Sends parameters as a URL-encoded form, with version as the User-Agent. It returns the raw
     * body only after that body parses as a form reply with a non-blank RESULT.
     */
    public  String postQrzRequest(String version, Map<String, String> parameters)
            throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (form.length() > 0) form.append('&');
            // Pairs follow map iteration order, and encoding turns KEY=a b into KEY=a+b; a null
            // value makes URLEncoder throw NullPointerException.
            form.append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        byte[] postData = form.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(ServerRedirect.url("https://logbook.qrz.com/api")).openConnection();
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            // Redirects are not followed, so any 3xx reaches the non-2xx branch below and maps to
            // code 4.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The fixed length must be the UTF-8 byte count rather than the character count, which
            // is why the form is converted to bytes first.
            connection.setFixedLengthStreamingMode(postData.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "text/plain");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", version);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(postData);
            }
            int status = connection.getResponseCode();
            // Order matters: 401 and 403 map to code 2 before the server-error test (code 1) and
            // the catch-all non-2xx test (code 4).
            if (status == 401 || status == 403) {
                throw new ImportException(2, "QRZ rejected the API key.");
            }
            if (status >= 500) {
                throw new ImportException(1, "QRZ service returned HTTP " + status + '.');
            }
            if (status < 200 || status >= 300) {
                throw new ImportException(4, "QRZ Logbook returned HTTP " + status + '.');
            }
            // Captured before the body is read so the error path can report them.
            String mediaType = connection.getHeaderField("Content-Type");
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            String body = AdifLotwUtils.readLimitedBody(connection, 262_144, "QRZ Logbook response");
            // The missing-RESULT IOException thrown inside this try is caught by the same catch.
            // Unparseable and incomplete replies therefore both go through nonFormResponseError,
            // which receives the ACTION parameter.
            try {
                Map<String, String> fields = RuntimeServiceHub.parseFormResponse(body);
                if (RuntimeServiceHub.trimOrEmpty(fields.get("RESULT")).isEmpty()) {
                    throw new IOException("QRZ response did not include RESULT.");
                }
            } catch (IOException malformed) {
                throw RuntimeServiceHub.nonFormResponseError(parameters.get("ACTION"), status, mediaType, contentEncoding, body, malformed);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
