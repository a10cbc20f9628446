/*
 * Exercises QRZ requests against the qrz server of the StandInServers rule, which subscribe seeds
 * before each test with one account, one callbook record and one logbook. The callbook side logs
 * in with Frame.qrzLoginRequest, passes the returned session key to Frame.qrzLookupRequest, and
 * sees lookups fail once the server expires sessions. The logbook side builds an ADIF record with
 * Clock.buildAdifRecord, inserts it through SwitchedCallback.lookup with the logbook key, and
 * reads it back with RuntimeServiceHub.fetchAdifEntries by log id.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Clock;
import unnamed.DecoderCore;
import unnamed.Frame;
import unnamed.ImportException;
import unnamed.MessageMode;
import unnamed.QrzConfigGuard;
import unnamed.QrzRecord;
import unnamed.QsoRecord2;
import unnamed.RadioMode;
import unnamed.RuntimeServiceHub;
import unnamed.SwitchedCallback;
import unnamed.TrimmedText;

/** QRZ: the XML callbook's login and lookup, and the Logbook API's duplicate insert and fetch (the key check and upload are LogServicesTest's). */
@RunWith(RobolectricTestRunner.class)
public class QrzServicesTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    @Before
    public void subscribe() {
        // The account the login test signs in with; the same user with another password is
        // refused.
        standIns.servers.qrz.addSubscriber("k1abc", "secret");
        standIns.servers.qrz.putCallbookRecord(Map.of("call", "W1AW", "fname", "Hiram P", "name", "Maxim",
                "grid", "FN31pr", "country", "United States", "dxcc", "291", "eqsl", "1"));
        // The key registered here is the one the insert and fetch calls pass.
        standIns.servers.qrz.addLogbook("ABCD-1234-EFGH-5678", "42", "K1ABC", "K1ABC main log");
    }

    @Test
    public void aCallbookLookupNeedsALiveSession() {
        DecoderCore login = Frame.qrzLoginRequest("k1abc", "secret");
        String key = (String) login.sessionKey;
        // A non-empty key shows that the login succeeded.
        assertNotEquals("", key);
        // The first argument comes back as station.fetched, so the record carries the time it was
        // looked up.
        DecoderCore reply = Frame.qrzLookupRequest(1_000L, key, "W1AW");
        QrzRecord station = (QrzRecord) reply.station;
        assertEquals("W1AW", station.call);
        // First name and surname are joined with a space.
        assertEquals("Hiram P Maxim", station.name);
        assertEquals("FN31pr", station.grid);
        assertEquals(true, station.eqsl);
        assertEquals(1_000L, station.fetched);

        assertEquals("Not found: K9ZZZ", Frame.qrzLookupRequest(1_000L, key, "K9ZZZ").error);
        // After expiry the old key is refused: the reply clears sessionKey and reports the
        // timeout.
        standIns.servers.qrz.expireSessions();
        DecoderCore expired = Frame.qrzLookupRequest(1_000L, key, "W1AW");
        assertEquals("", expired.sessionKey);
        assertEquals("Session Timeout", expired.error);
        assertEquals("Username/password incorrect", Frame.qrzLoginRequest("k1abc", "wrong").error);
    }

    @Test
    public void aDuplicateInsertIsRefusedAndTheQsoFetchedBackOnce() throws Exception {
        RuntimeServiceHub hub = new RuntimeServiceHub(8);
        long at = Instant.parse("2026-12-01T14:30:00Z").toEpochMilli();
        // A QSO ending 60 000 ms after it starts.
        String adif = Clock.buildAdifRecord(new QsoRecord2("W1AW", at, at + 60_000L, RadioMode.FT8, 14_074_000L,
                "FN31", "-10", "-12", "K1ABC", MessageMode.NORMAL, "", "", "", "", false, false, "", "", "FN42", false));
        SwitchedCallback insert = new SwitchedCallback(7, new QrzConfigGuard(null, hub, null, null, null), adif);
        // A successful insert returns the new log id, used by both fetches below.
        String logId = ((TrimmedText) insert.lookup("ABCD-1234-EFGH-5678")).text;
        try {
            // Inserting the same record again must throw instead of returning an id.
            insert.lookup("ABCD-1234-EFGH-5678");
            fail("a duplicate QSO was inserted");
        } catch (ImportException duplicate) {
            assertEquals(3, duplicate.kind);
        }
        // Fetching by that id returns a single entry, so the refused duplicate was not stored.
        List<?> fetched = hub.fetchAdifEntries("ABCD-1234-EFGH-5678", "LOGIDS:" + logId + ",TYPE:ADIF");
        assertEquals(1, fetched.size());
        // Nothing comes after the inserted id, so no second record exists.
        assertEquals(0, hub.fetchAdifEntries("ABCD-1234-EFGH-5678", "AFTERLOGID:" + logId + ",TYPE:ADIF,MAX:50").size());
    }
}
