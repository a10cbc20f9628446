/*
 * Builds an X.509 certificate by hand as DER bytes and checks the gzipped ADIF upload that
 * LotwSigner.buildSignedRecord makes with it. The certificate, signed with its own key pair and
 * carrying two extensions that bound the QSO dates it may sign, is made once and shared by both
 * tests. The first test reads the tCERT, tSTATION and tCONTACT records back, verifies SIGNDATA
 * against the certificate's public key and decodes the embedded certificate. The second expects a
 * refusal for a wrong key, a contact outside the date range, an unknown station field and a value
 * with markup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The local LoTW signing check: a contact signed with the station's certificate, as the upload carries it. */
public class LotwSigningTest {
    private static final long QSO = 1_718_000_000_000L; // 2024-06-10 06:13:20 UTC
    private static KeyPair keys;
    private static X509Certificate certificate;

    /**
     * Runs once per class, so both tests use the same keys and certificate; the second test makes
     * its own separate key pair for the mismatch case.
     */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        certificate = certificate(keys, "2024-01-01", "2024-12-31");
    }

    /** A certificate whose LoTW extensions hold the first and last QSO dates it may sign (DER written out). */
    private static X509Certificate certificate(KeyPair pair, String firstQso, String lastQso) throws Exception {
        // An AlgorithmIdentifier: the OID followed by an ASN.1 NULL (05 00), used both inside the
        // body and after it.
        byte[] sha256Rsa = der(0x30, oid("1.2.840.113549.1.1.11"), new byte[] {0x05, 0x00});
        // UTCTime validity, fixed whatever the QSO range passed in, so only the extensions decide
        // which contact dates may be signed.
        byte[] validity = der(0x30, der(0x17, ascii("240101000000Z")), der(0x17, ascii("251231000000Z")));
        // Tag A3 wraps the extension list for a version 3 certificate; each extension here is an
        // OID and an OCTET STRING holding the date text.
        byte[] extensions = der(0xA3, der(0x30,
                der(0x30, oid("1.3.6.1.4.1.12348.1.2"), der(0x04, ascii(firstQso))),
                der(0x30, oid("1.3.6.1.4.1.12348.1.3"), der(0x04, ascii(lastQso)))));
        // The TBSCertificate: version 2 under tag A0 (meaning v3), serial 1, algorithm, issuer,
        // validity, subject, the public key's encoded SubjectPublicKeyInfo, then the extensions.
        byte[] body = der(0x30, der(0xA0, der(0x02, new byte[] {2})), der(0x02, new byte[] {1}), sha256Rsa,
                name("Test CA"), validity, name("W9XYZ"), pair.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(body);
        byte[] signature = signer.sign();
        // A BIT STRING starts with its count of unused bits; index 0 stays zero because the
        // signature fills whole bytes.
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, body, sha256Rsa, der(0x03, bits))));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] name(String commonName) {
        return der(0x30, der(0x31, der(0x30, oid("2.5.4.3"), der(0x0C, ascii(commonName)))));
    }

    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte as 40 * first + second, so "1.2" becomes 42.
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        // Each later arc is written base 128, most significant group first, with the high bit set
        // on every group but the last: 840 is 6 * 128 + 72, written as 0x86 0x48.
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int groups = 1;
            while ((arc >> (7 * groups)) != 0) groups++;
            for (int g = groups - 1; g >= 0; g--) out.write((int) ((arc >> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
        }
        return der(0x06, out.toByteArray());
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form for lengths under 128; otherwise 0x81 and one length byte (200 gives 81 C8)
        // or 0x82 and two (300 gives 82 01 2C), which covers lengths up to 65535.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static RadioOperatingController station(Map<String, String> location, Object key) {
        // The "291" given here is what the station record carries as its DXCC field.
        return new RadioOperatingController("W9XYZ", "291", location, certificate, key);
    }

    private static Map<String, String> location() {
        Map<String, String> location = new LinkedHashMap<>();
        location.put("US_STATE", "IL");
        location.put("GRIDSQUARE", "en52");
        location.put("CQZ", "4");
        return location;
    }

    private static String gunzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            in.transferTo(out);
        }
        // The signed upload is gzip data; its ADIF text is read back as US-ASCII.
        return out.toString(StandardCharsets.US_ASCII);
    }

    private static String field(String adif, String name) {
        // Matches a field header such as <CALL:5> or one with a :6 type suffix and returns the
        // declared number of characters after it, taken from the first match.
        Matcher matcher = Pattern.compile("<" + name + ":(\\d+)(?::6)?>").matcher(adif);
        assertTrue(name + " missing", matcher.find());
        return adif.substring(matcher.end(), matcher.end() + Integer.parseInt(matcher.group(1)));
    }

    @Test
    public void signsTheContactInTheOrderLotwChecksIt() throws Exception {
        byte[] upload = LotwSigner.buildSignedRecord(station(location(), keys.getPrivate()),
                new LotwReportState(0, QSO, "K1ABC", "20M", "14.074", "FT8"));
        String adif = gunzip(upload);
        assertTrue(adif.startsWith("<Rec_Type:5>tCERT\n"));
        assertTrue(adif.contains("<Rec_Type:8>tSTATION\n<STATION_UID:1>1\n<CERT_UID:1>1\n<CALL:5>W9XYZ\n<DXCC:3>291\n"));
        // The contact record lists CALL before BAND and MODE before FREQ, while SIGNDATA below
        // uses band, call, frequency, mode.
        assertTrue(adif.contains("<Rec_Type:8>tCONTACT\n<STATION_UID:1>1\n<CALL:5>K1ABC\n<BAND:3>20M\n<MODE:3>FT8\n"
                + "<FREQ:6>14.074\n<QSO_DATE:10>2024-06-10\n<QSO_TIME:9>06:13:20Z\n"));

        // Station values in their fixed order (CQZ, GRIDSQUARE, US_STATE), then the contact's, upper-cased.
        String signed = field(adif, "SIGNDATA");
        // Traced: "4" (CQZ) + "EN52" (upper-cased "en52") + "IL" + "20M" + "K1ABC" + "14.074" +
        // "FT8" + date + time.
        assertEquals("4EN52IL20MK1ABC14.074FT82024-06-1006:13:20Z", signed);
        // The contact is verified as SHA1withRSA even though the certificate itself was signed
        // with SHA256withRSA.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(signed.getBytes(StandardCharsets.US_ASCII));
        String signature = field(adif, "SIGN_LOTW_V2.0");
        // The MIME decoder accepts line breaks inside the Base64 value.
        assertTrue(verifier.verify(Base64.getMimeDecoder().decode(signature)));
        assertEquals(certificate, CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(field(adif, "CERTIFICATE")))));
    }

    @Test
    public void refusesWhatLotwWouldNotAccept() throws Exception {
        LotwReportState contact = new LotwReportState(0, QSO, "K1ABC", "20M", "14.074", "FT8");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        expectRefusal(() -> LotwSigner.buildSignedRecord(station(location(), generator.generateKeyPair().getPrivate()),
                contact), "does not match its certificate");

        // 250 days after the contact falls after the certificate's last QSO date.
        expectRefusal(() -> LotwSigner.buildSignedRecord(station(location(), keys.getPrivate()),
                new LotwReportState(0, QSO + 250L * 86_400_000L, "K1ABC", "20M", "14.074", "FT8")),
                "outside this LoTW certificate's QSO range");

        Map<String, String> unknown = location();
        // A location key outside the accepted station fields is refused rather than dropped.
        unknown.put("MY_RIG", "IC-705");
        expectRefusal(() -> LotwSigner.buildSignedRecord(station(unknown, keys.getPrivate()), contact),
                "unsupported field");

        Map<String, String> markup = location();
        // A value with angle brackets could break the ADIF markup, so the signer refuses it.
        markup.put("US_COUNTY", "<script>");
        expectRefusal(() -> LotwSigner.buildSignedRecord(station(markup, keys.getPrivate()), contact),
                "Unsupported LoTW signing value");
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws GeneralSecurityException or IllegalStateException whose
     * message contains the given text; fail throws an AssertionError, an Error, so it is not
     * swallowed by the Exception handler, and any other exception is rethrown wrapped in one.
     */
    private static void expectRefusal(Call call, String message) {
        try {
            call.run();
            fail("signed: " + message);
        } catch (GeneralSecurityException | IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }
}
