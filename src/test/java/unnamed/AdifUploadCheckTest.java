/*
 * Builds one FT4 record through CallsignFormatter.toAdif and hands it, whole or with one field
 * rewritten, to AdifUploadValidator.parseUpload. An accepted record reads back through
 * case-insensitive field lookups, and each refused one must raise an IOException carrying its own
 * message. Every refusal starts from the same exported text, so each case differs from a passing
 * record in exactly one way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check every ADIF record passes before a log service gets it, on the records the export writes. */
@RunWith(RobolectricTestRunner.class)
public class AdifUploadCheckTest {
    private static final long START = 1_700_000_000_000L; // 2023-11-14 22:13:20 UTC

    private static String exported() {
        QsoRecord2 qso = new QsoRecord2("K1ABC", START, START + 90_000L, RadioMode.FT4, 14_080_000L, "FN31", "-07",
                "+03", "W9XYZ", MessageMode.NORMAL, "", "", "", "", false, false, "", "", "EM12", false);
        return CallsignFormatter.toAdif(Arrays.asList(qso));
    }

    /**
     * The pattern matches the tag, its digit length, a value with no space and the one space after
     * it; Clock.formatAdifField writes the replacement in that same form, as the TIME_ON check
     * below shows with "<TIME_ON:4>2213 ".
     */
    private static String with(String adif, String field, String value) {
        return adif.replaceFirst("<" + field + ":\\d+>[^ ]* ", Clock.formatAdifField(field, value));
    }

    /**
     * fail throws an AssertionError, which is not an Exception and so passes through this catch;
     * the catch sees only what the validator throws.
     */
    private static void assertRefused(String adif, String message) {
        try {
            AdifUploadValidator.parseUpload(adif);
            fail("accepted: " + adif);
        } catch (Exception refused) {
            assertTrue(refused instanceof IOException);
            assertEquals(message, refused.getMessage());
        }
    }

    @Test
    public void exportedRecordPassesAndItsFieldsReadBack() throws Exception {
        CaseInsensitiveFields record = AdifUploadValidator.parseUpload(exported());
        assertEquals("K1ABC", record.getValueIgnoreCase("call"));
        assertEquals("20M", record.getValueIgnoreCase("BAND"));
        assertEquals("FT4", record.getValueIgnoreCase("SUBMODE"));
        // A four-digit TIME_ON and a defined DXCC entity are accepted too.
        String shortTime = with(exported(), "TIME_ON", "2213");
        assertTrue(shortTime.contains("<TIME_ON:4>2213 "));
        // The DXCC field goes in just before the end-of-record marker, so it stays inside the one
        // record; the unpadded code "291" passes, while the padded "0291" below is refused.
        AdifUploadValidator.parseUpload(shortTime.replace("<EOR>", Clock.formatAdifField("DXCC", "291") + "<EOR>"));
    }

    @Test
    public void recordsThatALogServiceWouldMisreadAreRefused() {
        String adif = exported();
        // Adding 5 skips the "<EOH>" tag itself, so a second copy of the body follows the first
        // and the upload holds two records.
        assertRefused(adif + adif.substring(adif.indexOf("<EOH>") + 5), "Upload must contain exactly one ADIF record.");
        assertRefused(with(adif, "CALL", "K1\u00c4BC"), "Upload CALL contains a character unsupported by ADI.");
        // 7.074 MHz lies in the 40 m band, but BAND still says 20M.
        assertRefused(with(adif, "FREQ", "7.074"), "Upload FREQ does not match BAND.");
        assertRefused(with(adif, "RST_RCVD", "59"), "Upload RST_RCVD is invalid.");
        assertRefused(with(adif, "GRIDSQUARE", "FN3"), "Upload GRIDSQUARE is invalid.");
        assertRefused(adif.replace("<EOR>", Clock.formatAdifField("DXCC", "0291") + "<EOR>"),
                "Upload DXCC must be a defined ADIF entity code.");
        // Ending before it started.
        assertRefused(with(adif, "TIME_OFF", "221000"), "Upload QSO_DATE_OFF or TIME_OFF is invalid.");
    }
}
