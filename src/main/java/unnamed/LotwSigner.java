/*
 * Builds a gzip-compressed, signed ADIF-style upload for one contact. buildSignedRecord takes the
 * certificate, station field map, call, DXCC and private key from the controller, and the contact
 * values from the report state. It joins chosen station and contact values into a signing string
 * and signs it with SHA1withRSA. It then writes three records, certificate, station and contact,
 * and the contact record carries the signature and the signed text. Every text value passes
 * through appendValidated before appendField or appendBinaryField writes it as a length-prefixed
 * tag.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public abstract class LotwSigner {

    /**
     * Only these station keys may appear in the station record, and their values enter the signed
     * string in this order.
     */
    public static final String[] LOCATION_FIELDS = {
            "AU_STATE", "CA_PROVINCE", "CA_US_PARK", "CN_PROVINCE", "CQZ",
            "DX_US_PARK", "FI_KUNTA", "GRIDSQUARE", "IOTA", "ITUZ",
            "JA_CITY_GUN_KU", "JA_PREFECTURE", "RU_OBLAST", "US_COUNTY",
            "US_PARK", "US_STATE"
    };
    /**
     * Contact values follow the station values in the signed string in this order; keys the
     * contact map lacks, such as SAT_NAME, add nothing.
     */
    public static final String[] CONTACT_FIELDS = {
            "BAND", "BAND_RX", "CALL", "FREQ", "FREQ_RX",
            "MODE", "PROP_MODE", "QSO_DATE", "QSO_TIME", "SAT_NAME"
    };
    /**
     * Both formatters are pinned to UTC, so QSO_DATE and QSO_TIME don't depend on the device's
     * time zone.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd")
            .withZone(ZoneOffset.UTC);
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /**
     * Builds the gzip-compressed upload with the certificate, station and one signed contact
     * record.
     */
    public static byte[] buildSignedRecord(RadioOperatingController controller, LotwReportState reportState)
            throws IOException, GeneralSecurityException {
        // The controller's numbered slots carry, by position: first the station call, second the
        // DXCC value, third the station field map, fourth the certificate and fifth the private
        // key.
        X509Certificate certificate = (X509Certificate) controller.fourth;
        Map stationCache = (Map) controller.third;
        long timestamp = reportState.checkedAt;
        BelletoUtils.checkLotwCertRange(certificate, timestamp);
        Instant instant = Instant.ofEpochMilli(timestamp);
        // Map.of throws NullPointerException for a null value, so a missing report value fails
        // here before the blank check.
        Map<String, String> fields = Map.of(
                "CALL", reportState.login,
                "BAND", reportState.passwordCiphertext,
                "FREQ", reportState.passwordIv,
                "MODE", reportState.checkedStation,
                "QSO_DATE", DATE_FORMAT.format(instant),
                "QSO_TIME", TIME_FORMAT.format(instant)
        );
        // FREQ is the only contact value not required; when it is empty, appendField leaves it out
        // of the contact record.
        if (fields.get("BAND").isBlank() || fields.get("CALL").isBlank()
                || fields.get("MODE").isBlank() || fields.get("QSO_DATE").isBlank()
                || fields.get("QSO_TIME").isBlank()) {
            Failures.fail("Required LoTW contact field is missing.");
            return null;
        }
        // Values are joined with no separator, and absent or blank ones are skipped.
        StringBuilder signedData = new StringBuilder(512);
        for (String field : LOCATION_FIELDS) {
            appendValidated(signedData, (String) stationCache.get(field));
        }
        for (String field : CONTACT_FIELDS) {
            appendValidated(signedData, (String) fields.get(field));
        }
        // Upper-casing with Locale.US keeps the result independent of the device locale, and these
        // same bytes are both signed and written as SIGNDATA.
        byte[] signedBytes = signedData.toString().toUpperCase(java.util.Locale.US)
                .getBytes(StandardCharsets.US_ASCII);
        PrivateKey privateKey = (PrivateKey) controller.fifth;
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(signedBytes);
        byte[] signatureBytes = signature.sign();
        // Verifying the new signature with the certificate's public key ensures the key and
        // certificate belong together before anything is written.
        signature.initVerify(certificate.getPublicKey());
        signature.update(signedBytes);
        if (!signature.verify(signatureBytes)) {
            throw new GeneralSecurityException("LoTW signing key does not match its certificate.");
        }

        StringBuilder adif = new StringBuilder(4096);
        adif.append("<Rec_Type:5>tCERT\n");
        appendField(adif, "CERT_UID", "1");
        appendBinaryField(adif, "CERTIFICATE", certificate.getEncoded(), false);
        adif.append("<eor>\n<Rec_Type:8>tSTATION\n");
        appendField(adif, "STATION_UID", "1");
        appendField(adif, "CERT_UID", "1");
        appendField(adif, "CALL", (String) controller.first);
        appendField(adif, "DXCC", (String) controller.second);
        // Field order here follows the iteration order of the map passed in. CALL, DXCC and name
        // are skipped because CALL and DXCC are already written above. Any other key outside
        // LOCATION_FIELDS stops the build with null.
        for (Map.Entry<String, String> entry : ((Map<String, String>) stationCache).entrySet()) {
            String name = entry.getKey();
            if ("CALL".equals(name) || "DXCC".equals(name) || "name".equals(name)) {
                continue;
            }
            boolean allowed = false;
            for (String locationField : LOCATION_FIELDS) {
                if (locationField.equals(name)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                Failures.fail("Station location contains an unsupported field.");
                return null;
            }
            appendField(adif, name, entry.getValue());
        }
        adif.append("<eor>\n<Rec_Type:8>tCONTACT\n");
        appendField(adif, "STATION_UID", "1");
        for (String field : new String[]{"CALL", "BAND", "MODE", "FREQ", "QSO_DATE", "QSO_TIME"}) {
            appendField(adif, field, (String) fields.get(field));
        }
        appendBinaryField(adif, "SIGN_LOTW_V2.0", signatureBytes, true);
        appendField(adif, "SIGNDATA", new String(signedBytes, StandardCharsets.US_ASCII));
        adif.append("<eor>\n");

        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the GZIP stream through try-with-resources writes its trailer before the buffer
        // is read below.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(adif.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return compressed.toByteArray();
    }

    /** Appends the trimmed value; null or all-whitespace values add nothing. */
    public static void appendValidated(StringBuilder builder, String value) {
        if (value == null) {
            return;
        }
        // Scans code points for the first non-whitespace one; if there is none, the loop ends
        // without appending.
        for (int index = 0, length = value.length(); index < length; ) {
            int codePoint = value.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                String trimmed = value.trim();
                for (int position = 0; position < trimmed.length(); position++) {
                    char character = trimmed.charAt(position);
                    // Only printable ASCII from space to tilde is accepted, and '<' and '>' are
                    // rejected because they delimit tags; on the first bad character nothing is
                    // appended.
                    if (character < 0x20 || character > '~' || character == '<' || character == '>') {
                        Failures.fail("Unsupported LoTW signing value.");
                        return;
                    }
                }
                builder.append(trimmed);
                return;
            }
            index += Character.charCount(codePoint);
        }
    }

    public static void appendField(StringBuilder target, String name, String value) {
        // Null or empty values write no tag, but a whitespace-only value writes a tag of length 0,
        // because validation leaves the text empty.
        if (value == null || value.isEmpty()) {
            return;
        }
        StringBuilder valid = new StringBuilder();
        appendValidated(valid, value);
        String text = valid.toString();
        // The length is that of the trimmed text, so " AB12 " under CALL becomes <CALL:4>AB12 and
        // a newline.
        target.append('<').append(name).append(':').append(text.length())
                .append('>').append(text).append('\n');
    }

    public static void appendBinaryField(
            StringBuilder target, String name, byte[] data, boolean versioned) {
        // MIME Base64 breaks lines every 64 characters with bare newlines, and one final newline
        // is added. The tag length counts every character, so 3 bytes give four characters plus a
        // newline, a length of 5.
        String text = Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(data) + '\n';
        target.append('<').append(name).append(':').append(text.length());
        // Only the signature tag is written with versioned set, giving a form like <NAME:5:6>.
        if (versioned) {
            target.append(":6");
        }
        target.append('>').append(text);
    }

}
