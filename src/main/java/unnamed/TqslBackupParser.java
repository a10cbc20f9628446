package unnamed;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML of a TQSL backup: each user certificate (UserCert, with its call, DXCC entity,
 * signed certificate and private-key container) and each station location (Location, with its
 * name and its CALL, DXCC, GRIDSQUARE... fields). A key whose PEM is encrypted needs the TQSL
 * password, so it is only counted as protected; an unprotected key is kept for signing. A
 * certificate counts as active when it is valid at the time the parser was made with.
 */
public final class TqslBackupParser extends DefaultHandler {
    /** One user certificate of the backup. verified marks a password-protected key. */
    public static final class Certificate {
        public final String callSign;
        public final String dxcc;
        public final X509Certificate certificate;
        public final byte[] privateKeyPem;
        public final boolean verified;
        public final boolean active;

        public Certificate(String callSign, String dxcc, X509Certificate certificate, byte[] privateKeyPem,
                boolean verified, boolean active) {
            this.callSign = callSign;
            this.dxcc = dxcc;
            this.certificate = certificate;
            this.privateKeyPem = privateKeyPem;
            this.verified = verified;
            this.active = active;
        }
    }

    public final long nowMs;
    public final ArrayList<Certificate> certificates = new ArrayList<>();
    // Per location: {CALL, DXCC}, its name, and every field it holds (tag upper-cased).
    public final ArrayList<String[]> locationRows = new ArrayList<>();
    public final ArrayList<String> locationNames = new ArrayList<>();
    public final ArrayList<Map<String, String>> locationAttributes = new ArrayList<>();

    private final StringBuilder text = new StringBuilder();
    private String certCall;
    private String certDxcc;
    private String signedCert;
    private String privateKey;
    private boolean inCertificate;
    private Map<String, String> location;
    private String locationName;

    public TqslBackupParser(long nowMs) {
        this.nowMs = nowMs;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = tag(localName, qName);
        text.setLength(0);
        if (name.equals("USERCERT")) {
            inCertificate = true;
            certCall = upper(attribute(attributes, "CallSign"));
            certDxcc = trim(attribute(attributes, "dxcc"));
            signedCert = null;
            privateKey = null;
        } else if (name.equals("LOCATION")) {
            location = new LinkedHashMap<>();
            locationName = trim(attribute(attributes, "name"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = tag(localName, qName);
        String value = text.toString().trim();
        text.setLength(0);
        if (inCertificate) {
            if (name.equals("SIGNEDCERT")) {
                signedCert = value;
            } else if (name.equals("PRIVATEKEY")) {
                privateKey = value;
            } else if (name.equals("USERCERT")) {
                inCertificate = false;
                addCertificate();
            }
        } else if (location != null) {
            if (name.equals("LOCATION")) {
                String call = upper(location.get("CALL"));
                String dxcc = trim(location.get("DXCC"));
                locationRows.add(new String[]{call, dxcc});
                locationNames.add(locationName.isEmpty() ? call : locationName);
                locationAttributes.add(location);
                location = null;
            } else {
                location.put(name, value);
            }
        }
    }

    private void addCertificate() {
        X509Certificate certificate = parseCertificate(signedCert);
        if (certificate == null || certCall.isEmpty()) {
            Log3.warn("TQSL backup holds a certificate that cannot be read.");
            return;
        }
        byte[] keyPem = null;
        boolean keyProtected = false;
        if (privateKey != null && !privateKey.isEmpty()) {
            try {
                keyPem = TqslBackups.extractPrivateKey(privateKey.getBytes(StandardCharsets.US_ASCII));
                // An encrypted PEM can only be used with the TQSL password.
                if (new String(keyPem, StandardCharsets.US_ASCII).contains("ENCRYPTED")) {
                    keyProtected = true;
                    java.util.Arrays.fill(keyPem, (byte) 0);
                    keyPem = null;
                }
            } catch (java.security.GeneralSecurityException e) {
                Log3.warn("TQSL backup holds a private key that cannot be read.");
            }
        }
        boolean active;
        try {
            certificate.checkValidity(new Date(nowMs));
            active = true;
        } catch (CertificateException e) {
            active = false;
        }
        certificates.add(new Certificate(certCall, certDxcc, certificate, keyPem, keyProtected, active));
    }

    /** PEM text, or bare base64 DER, to a certificate; null when it does not parse. */
    private static X509Certificate parseCertificate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String pem = value.contains("-----BEGIN")
                ? value
                : "-----BEGIN CERTIFICATE-----\n" + value + "\n-----END CERTIFICATE-----\n";
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The backup as the LoTW panel shows it: one entry per station location, with its grid, DXCC,
     * and the state of the certificate for its call and entity, and the certificate count. A
     * document with neither certificates nor locations is not a TQSL backup and throws.
     */
    public BackupPayload build() {
        if (certificates.isEmpty() && locationRows.isEmpty()) {
            throw new IllegalArgumentException("TQSL backup holds no certificates or station locations.");
        }
        ArrayList<BackupLocation> locations = new ArrayList<>(locationRows.size());
        for (int index = 0; index < locationRows.size(); index++) {
            String[] row = locationRows.get(index);
            boolean keyPresent = false;
            boolean keyProtected = false;
            boolean active = false;
            for (Certificate certificate : certificates) {
                if (!certificate.callSign.equals(row[0]) || !certificate.dxcc.equals(row[1])) {
                    continue;
                }
                keyPresent |= certificate.privateKeyPem != null || certificate.verified;
                keyProtected |= certificate.verified;
                active |= certificate.active;
            }
            String grid = locationAttributes.get(index).get("GRIDSQUARE");
            locations.add(new BackupLocation(locationNames.get(index), grid, parseDxcc(row[1]),
                    keyProtected, keyPresent, active));
        }
        return new BackupPayload(locations, certificates.size());
    }

    /** build under the name the import and save paths call it by. */
    public BackupPayload payload() {
        return build();
    }

    private static int parseDxcc(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String tag(String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        return name == null ? "" : name.toUpperCase(Locale.US);
    }

    private static String attribute(Attributes attributes, String name) {
        for (int index = 0; index < attributes.getLength(); index++) {
            String key = tag(attributes.getLocalName(index), attributes.getQName(index));
            if (key.equalsIgnoreCase(name)) {
                return attributes.getValue(index);
            }
        }
        return "";
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String upper(String value) {
        return trim(value).toUpperCase(Locale.US);
    }
}
