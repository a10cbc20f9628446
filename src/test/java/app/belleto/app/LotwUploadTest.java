/*
 * Signs one FT8 contact with a PKCS12 certificate, then checks the uploader's result codes and the
 * account report against the servers of a JUnit rule. A contact edited after signing returns 2 and
 * leaves no stored contact. Bytes that are not gzip return 0 and are not uploaded. A valid upload
 * returns 1 and shows up in the report, and a wrong password raises a report exception with code
 * 6.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSupport;
import unnamed.CaseInsensitiveFields;
import unnamed.LotwReportException;
import unnamed.LotwReportState;
import unnamed.LotwSigner;
import unnamed.LotwUploader;
import unnamed.RadioOperatingController;

/** LoTW upload: a contact changed after signing is refused, and the account report tells a wrong password apart. */
@RunWith(RobolectricTestRunner.class)
public class LotwUploadTest {
    /**
     * Its servers.lotw records the uploads and contacts it receives.
     */
    @Rule
    public final StandInServers standIns = new StandInServers();

    /**
     * Each call builds a new gzip-compressed signed record: K1ABC's certificate and key from the
     * test resource, grid and state fields, and one contact with W1AW at a fixed start.
     */
    private static byte[] signedQso() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = LotwUploadTest.class.getResourceAsStream("/lotw-k1abc.p12")) {
            store.load(input, "station".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("k1abc");
        PrivateKey key = (PrivateKey) store.getKey("k1abc", "station".toCharArray());
        RadioOperatingController station = new RadioOperatingController("K1ABC", "291",
                Map.of("GRIDSQUARE", "FN42", "US_STATE", "MA"), certificate, key);
        long start = Instant.parse("2026-12-01T14:30:15Z").toEpochMilli();
        return LotwSigner.buildSignedRecord(station, new LotwReportState(0, start, "W1AW", "20M", "14.074", "FT8"));
    }

    @Test
    public void aContactChangedAfterSigningIsRejectedAndAFileThatIsNotGzipIsNotSent() throws Exception {
        String text;
        try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(signedQso()))) {
            text = new String(input.readAllBytes(), StandardCharsets.US_ASCII);
        }
        ByteArrayOutputStream tampered = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(tampered)) {
            // Both calls are four characters, so the <CALL:4> length field still holds and only
            // the signature stops matching the content.
            gzip.write(text.replace("<CALL:4>W1AW", "<CALL:4>W1AX").getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(2, new LotwUploader().uploadSigned(tampered.toByteArray()));
        assertEquals(0, new LotwUploader().uploadSigned("<Rec_Type:8>tCONTACT".getBytes(StandardCharsets.US_ASCII)));
        // Only one of the two calls reached the server, the tampered file, and the server kept
        // none of its contacts.
        assertEquals(1, standIns.servers.lotw.uploads().size());
        assertTrue(standIns.servers.lotw.contacts().isEmpty());
    }

    @Test
    public void theAccountsReportListsTheUploadedQsoAndAWrongPasswordIsToldApart() throws Exception {
        standIns.servers.lotw.addAccount("K1ABC", "lotw-pass");
        assertEquals(1, new LotwUploader().uploadSigned(signedQso()));
        // The report's range covers the signed contact's day.
        List<?> report = new AppSupport(18).fetchLotwReport("k1abc", "lotw-pass", "K1ABC", "",
                "2026-12-01", "2026-12-02", "", false);
        assertEquals(1, report.size());
        CaseInsensitiveFields qso = (CaseInsensitiveFields) report.get(0);
        assertEquals("W1AW", qso.getValueIgnoreCase("call"));
        // N here means no confirmation has been received for the contact.
        assertEquals("N", qso.getValueIgnoreCase("qsl_rcvd"));
        try {
            new AppSupport(18).fetchLotwReport("k1abc", "wrong", "K1ABC", "", "2026-12-01", "2026-12-02", "", false);
            fail("a wrong password read the report");
        } catch (Exception refused) {   // thrown undeclared
            // The cast makes any other exception type fail the test with a ClassCastException; 6
            // is the code for the wrong password.
            assertEquals(6, ((LotwReportException) refused).reportCode);
        }
    }
}
