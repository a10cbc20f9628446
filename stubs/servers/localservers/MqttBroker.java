package localservers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for PSK Reporter's live spot feed (mqtt.pskreporter.info, MQTT over TLS): Debian's
 * mosquitto on a free port of 127.0.0.1, with TLS under a certificate for mqtt.pskreporter.info
 * that openssl makes at start. Reports are published to it with mosquitto_pub as the feed sends
 * them: a JSON object on pskr/filter/v2/band/mode/sender/receiver/sender locator/receiver locator.
 * The app's JVM trusts the certificate once the harness sets sslContext() as the default.
 */
public final class MqttBroker implements AutoCloseable {
    /** The name the app connects to and verifies. */
    public static final String HOST = "mqtt.pskreporter.info";

    private final Path directory;
    private final Process broker;
    private final int port;

    private MqttBroker(Path directory, Process broker, int port) {
        this.directory = directory;
        this.broker = broker;
        this.port = port;
    }

    public static MqttBroker start() throws IOException, InterruptedException {
        Path directory = Files.createTempDirectory("mqtt-broker");
        run(List.of("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                "-keyout", directory.resolve("key.pem").toString(), "-out", directory.resolve("cert.pem").toString()));
        IOException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            Path config = directory.resolve("mosquitto.conf");
            // Run as root, mosquitto would drop to its own user, which cannot read the key here.
            Files.writeString(config, "listener " + port + " 127.0.0.1\nallow_anonymous true\npersistence false\n"
                    + "user " + System.getProperty("user.name") + "\n"
                    + "certfile " + directory.resolve("cert.pem") + "\nkeyfile " + directory.resolve("key.pem") + "\n");
            String mosquitto = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
            Process broker = new ProcessBuilder(mosquitto, "-c", config.toString())
                    .redirectErrorStream(true).redirectOutput(directory.resolve("mosquitto.log").toFile()).start();
            // A run that never closes it still leaves no broker behind.
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            for (int wait = 0; wait < 100 && broker.isAlive(); wait++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
                    return new MqttBroker(directory, broker, port);
                } catch (IOException notYet) {
                    last = notYet;
                    Thread.sleep(50);
                }
            }
            broker.destroy();
        }
        throw new IOException("mosquitto did not start: " + Files.readString(directory.resolve("mosquitto.log")), last);
    }

    /** The entry for the app's "server_redirect" setting, after the stand-in servers' address. */
    public String redirectEntry() {
        return HOST + "=127.0.0.1:" + port;
    }

    /** A TLS context that trusts this broker's certificate, for the JVM's default. */
    public SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(directory.resolve("cert.pem").toFile())) {
            trusted.setCertificateEntry(HOST, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Publishes one reception report of sender's signal by receiver, as the feed's JSON: frequency
     * (Hz), mode, SNR report, send time (Unix seconds), band, the two calls and their locators.
     */
    public void publish(String sender, String senderLocator, String receiver, String receiverLocator,
            long frequencyHz, String mode, int report, long timeSeconds, String band)
            throws IOException, InterruptedException {
        String topic = String.join("/", "pskr/filter/v2", band, mode, sender, receiver,
                senderLocator, receiverLocator);
        String json = String.format(Locale.US, "{\"sq\":%d,\"f\":%d,\"md\":\"%s\",\"rp\":%d,\"t\":%d,\"t_tx\":%d,"
                + "\"b\":\"%s\",\"sc\":\"%s\",\"sl\":\"%s\",\"rc\":\"%s\",\"rl\":\"%s\"}", System.nanoTime(),
                frequencyHz, mode, report, timeSeconds, timeSeconds, band, sender, senderLocator, receiver,
                receiverLocator);
        // --insecure: the publisher reaches the broker at 127.0.0.1, not at the certificate's name.
        run(List.of("mosquitto_pub", "-h", "127.0.0.1", "-p", String.valueOf(port), "--cafile",
                directory.resolve("cert.pem").toString(), "--insecure", "-t", topic, "-m", json));
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(command.get(0) + " failed: " + output);
        }
    }

    @Override
    public void close() {
        broker.destroy();
    }
}
