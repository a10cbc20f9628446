package localservers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Stands in, on 127.0.0.1, for the servers the app names: POTA, SOTA, WWFF, WWBOTA, LoTW, Club Log,
 * QRZ, PSK Reporter's report collector, NOAA, NWS, open-meteo and the map tile servers. The app asks
 * http://127.0.0.1:port/<server>/<path> once its "server_redirect" setting holds address(); the
 * first path segment names the server it meant. PSK Reporter's datagrams come to the same port
 * over UDP. Each server's own endpoints are answered by its stand-in; any other GET is served
 * from the documents a test puts in (catalogues, feeds, tiles).
 */
public final class LocalServers implements AutoCloseable {
    /** The endpoints of one server: serve answers the call and says true when it is one of its own. */
    interface Endpoint {
        boolean serve(Call call) throws IOException;
    }

    public final DocumentServer documents = new DocumentServer();
    public final PotaServer pota = new PotaServer();
    public final LotwServer lotw = new LotwServer();
    public final ClubLogServer clubLog = new ClubLogServer();
    public final QrzServer qrz = new QrzServer();
    public final OpenMeteoServer openMeteo = new OpenMeteoServer();
    public final PskReporterReceiver pskReporter;
    private final HttpServer http;

    private LocalServers(HttpServer http, PskReporterReceiver pskReporter) {
        this.http = http;
        this.pskReporter = pskReporter;
        List<Endpoint> endpoints = List.of(pota, lotw, clubLog, qrz, openMeteo, documents);
        http.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange);
                for (Endpoint endpoint : endpoints) {
                    if (endpoint.serve(call)) {
                        return;
                    }
                }
                call.reply(404, "text/plain", "Not found: " + call.host + call.pathAndQuery());
            } catch (RuntimeException | IOException failure) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.start();
    }

    /** Starts on a free port that is free for both TCP (HTTP) and UDP (PSK Reporter). */
    public static LocalServers start() throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            try {
                return new LocalServers(http, new PskReporterReceiver(http.getAddress().getPort()));
            } catch (IOException portTaken) {
                http.stop(0);
                last = portTaken;
            }
        }
        throw last;
    }

    /** The value for the app's "server_redirect" setting. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        pskReporter.close();
    }
}
