package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Clock;
import unnamed.ClubLogAccessDeniedException;
import unnamed.ClubLogClient;
import unnamed.Credentials;
import unnamed.HttpResult;
import unnamed.MessageMode;
import unnamed.QsoRecord2;
import unnamed.RadioMode;

/** Club Log: QSOs sent in real time and as a batch are what the log read-back returns. */
@RunWith(RobolectricTestRunner.class)
public class ClubLogSyncTest {
    @Rule
    public final StandInServers standIns = new StandInServers();
    private final Credentials account = new Credentials(1L, " k1abc@example.org ", "app-password", "K1ABC", "", true);

    @Before
    public void openTheAccount() {
        standIns.servers.clubLog.addAccount("K1ABC", "k1abc@example.org", "app-password");
        standIns.servers.clubLog.addApiKey("belleto-key");
    }

    /**
     * Builds one ADIF record for a one-minute FT8 QSO. The start is parsed as ISO-8601 UTC, the
     * end is 60 000 ms later, and hz is the frequency in hertz. For example, 21 074 000 Hz reads
     * back as band 15M.
     */
    private static String adif(String call, String start, long hz) {
        long at = Instant.parse(start).toEpochMilli();
        return Clock.buildAdifRecord(new QsoRecord2(call, at, at + 60_000L, RadioMode.FT8, hz, "FN31", "-10", "-12",
                "K1ABC", MessageMode.NORMAL, "", "", "", "", false, false, "", "", "FN42", false));
    }

    @Test
    public void uploadedQsosAreReadBack() throws Exception {
        ClubLogClient clubLog = new ClubLogClient(11);
        HttpResult first = clubLog.uploadRealtime("belleto-key", account, adif("W1AW", "2026-12-01T14:30:00Z", 14_074_000L));
        // The first real-time upload of a QSO succeeds with HTTP 200 and the body text QSO OK.
        assertEquals(200, first.code);
        assertEquals("QSO OK", first.body);
        // The same QSO again is a duplicate; a batch adds the rest of the log.
        assertEquals("QSO Duplicate", clubLog.uploadRealtime("belleto-key", account,
                adif("W1AW", "2026-12-01T14:30:00Z", 14_074_000L)).body);
        // Concatenating two records gives one ADIF text, which the batch upload sends in a single
        // request.
        assertEquals(200, clubLog.uploadAdif("belleto-key", account, adif("G4ABC", "2026-12-01T15:00:00Z", 7_074_000L)
                + adif("JA1XYZ", "2026-12-02T09:15:00Z", 21_074_000L)).code);

        String log = clubLog.fetchAdifLog(account);
        // Three entries, not four: the repeated real-time upload was not stored a second time.
        assertEquals(3, standIns.servers.clubLog.log("K1ABC").size());
        // ADIF fields are written as <NAME:length>value, so each tag's length equals the
        // callsign's letter count, for example 6 for JA1XYZ.
        assertTrue(log, log.contains("<CALL:4>W1AW") && log.contains("<CALL:5>G4ABC") && log.contains("<CALL:6>JA1XYZ"));
        assertTrue(log, log.contains("<BAND:3>15M"));
    }

    @Test
    public void aRefusedLoginIsToldApartOnReadBackAndReturnedOnUpload() throws Exception {
        Credentials wrong = new Credentials(1L, "k1abc@example.org", "old-password", "K1ABC", "", true);
        try {
            new ClubLogClient(11).fetchAdifLog(wrong);
            fail("a wrong password read the log");
        } catch (ClubLogAccessDeniedException expected) {
            assertEquals("ClubLog denied log readback (HTTP 403).", expected.getMessage());
        }
        // The credentials are correct but the API key is unknown. The upload does not throw; its
        // refusal is carried in the result's code.
        HttpResult refused = new ClubLogClient(11).uploadRealtime("other-key", account,
                adif("W1AW", "2026-12-01T14:30:00Z", 14_074_000L));
        assertEquals(403, refused.code);
        assertTrue(standIns.servers.clubLog.log("K1ABC").isEmpty());
    }
}
