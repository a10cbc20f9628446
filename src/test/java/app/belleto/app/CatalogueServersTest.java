/*
 * Checks the reference catalogue clients against StandInServers, a rule whose servers.documents
 * answer each URL with a stored body and content type. Each test stores its documents, calls a
 * client, and asserts on the parsed entries, on the results of conditional requests, or on the
 * exact IOException message. The POTA and SOTA tests also check that a request sent with the
 * earlier validators is answered as not modified without a body being read. Across the POTA list,
 * the region parks and the WWFF directory, rows that lack a reference or a position are expected
 * to be left out of the result.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ImmutableSearchQuery;
import unnamed.LogEntry;
import unnamed.LookupRequest;
import unnamed.NetworkGateway;
import unnamed.PotaPark;
import unnamed.ReferenceListUpdater;

/** The reference catalogues: POTA, SOTA and WWFF lists, the parks of a region, and one reference looked up. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueServersTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    @Test
    public void thePotaCatalogueIsDownloadedOnceThenAnsweredNotModified() throws Exception {
        // The body starts with a byte order mark and lists three parks. Only US-0001 is both
        // active and has a position, so it is the single entry expected back.
        standIns.servers.documents.put("https://pota.app/all_parks_ext.csv", "text/csv",
                "\ufeff\"reference\",\"name\",\"active\",\"entityId\",\"locationDesc\",\"latitude\",\"longitude\",\"grid\"\n"
                        + "\"US-0001\",\"Acadia National Park\",\"1\",\"291\",\"US-ME\",\"44.31\",\"-68.2034\",\"FN54vh\"\n"
                        + "\"US-0002\",\"Closed Park\",\"0\",\"291\",\"US-AK\",\"58.5\",\"-137\",\"CO28\"\n"
                        + "\"US-0003\",\"No Position\",\"1\",\"291\",\"US-AK\",\"\",\"\",\"\"\n");
        NetworkGateway gateway = new NetworkGateway(0);
        // With a null ETag and a null Last-Modified, this is an unconditional first download.
        ImmutableSearchQuery first = gateway.fetchPotaParks(null, null);
        assertFalse(first.notModified);
        assertEquals(1, first.entries.size());
        PotaPark acadia = (PotaPark) first.entries.get(0);
        assertEquals("US-0001", acadia.reference);
        assertEquals("Acadia National Park", acadia.name);
        assertEquals("US-ME", acadia.location);
        assertEquals(44.31, acadia.latitude, 1e-9);

        // Sending back the first response's ETag and Last-Modified must yield a not-modified
        // result with no entries. The ETag is carried over unchanged so it can be sent again next
        // time.
        ImmutableSearchQuery again = gateway.fetchPotaParks(first.etag, first.lastModified);
        assertTrue(again.notModified);
        assertTrue(again.entries.isEmpty());
        assertEquals(first.etag, again.etag);

        // The replacement body has no reference column, so the fetch must fail the header check
        // with exactly this message.
        standIns.servers.documents.put("https://pota.app/all_parks_ext.csv", "text/csv", "\"name\",\"latitude\"\n\"x\",\"1\"\n");
        try {
            gateway.fetchPotaParks(first.etag, first.lastModified);
            fail("a catalogue without a reference column was read");
        } catch (IOException expected) {
            assertEquals("POTA park catalog header is invalid", expected.getMessage());
        }
    }

    @Test
    public void theSotaSummitListIsNotReadAgainWhenUnchangedAndRefusedWithoutItsHeader() throws Exception {
        // A maintenance page sits where the CSV should be, so any read that actually parses the
        // body fails the header check.
        standIns.servers.documents.put("https://storage.sota.org.uk/summitslist.csv", "text/csv", "<html>Maintenance</html>\n");
        // An RFC 1123 If-Modified-Since time one hour after now makes the request conditional, so
        // the page is never parsed.
        String later = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
        LookupRequest unchanged = new NetworkGateway(0).fetchSotaSummits("", later, null);
        assertTrue(unchanged.enabled);   // not modified: nothing read
        try {
            // Empty validators force a full read, and that read runs into the maintenance page.
            new NetworkGateway(0).fetchSotaSummits("", "", null);
            fail("a page without the summit list header was read");
        } catch (IOException expected) {
            assertEquals("SOTA summit catalog header is missing", expected.getMessage());
        }
    }

    @Test
    public void theParksOfARegionAreLoadedAndAnUnknownRegionFails() throws Exception {
        // Of the three parks, only US-0010 has both a non-empty reference and coordinates. The
        // empty reference and the missing position remove the other two.
        standIns.servers.documents.put("https://api.pota.app/location/parks/US-MA", "application/json", "["
                + "{\"reference\":\"US-0010\",\"name\":\"Blue Hills\",\"locationDesc\":\"US-MA\",\"latitude\":42.21,\"longitude\":-71.09},"
                + "{\"reference\":\"\",\"name\":\"Unnamed\",\"latitude\":42,\"longitude\":-71},"
                + "{\"reference\":\"US-0011\",\"name\":\"No position\"}]");
        List<NearbyPotaParkFinder.Park> parks = new PotaParkCatalogClient().load("US-MA");
        assertEquals(1, parks.size());
        assertEquals("US-0010", parks.get(0).reference);
        assertEquals("Blue Hills", parks.get(0).name);
        try {
            new PotaParkCatalogClient().load("US-ZZ");
            fail("an unknown region was loaded");
        } catch (IOException expected) {
            assertEquals("POTA park catalog returned HTTP 404", expected.getMessage());
        }
    }

    @Test
    public void aReferenceIsFoundOnlyWhenEveryEntryExists() throws Exception {
        // US-0002 exists but has an empty name and active 0. US-0003 has no document at all.
        standIns.servers.documents.put("https://api.pota.app/park/US-0001", "application/json",
                "{\"reference\":\"US-0001\",\"name\":\"Acadia National Park\",\"active\":1}");
        standIns.servers.documents.put("https://api.pota.app/park/US-0002", "application/json",
                "{\"reference\":\"US-0002\",\"name\":\"\",\"active\":0}");
        standIns.servers.documents.put("https://api-db2.sota.org.uk/api/summits/W7A/CN-001", "application/json",
                "{\"summitCode\":\"W7A/CN-001\",\"name\":\"Humphreys Peak\",\"valid\":true}");
        ActivityReferenceLookupClient client = new ActivityReferenceLookupClient();

        // References are given in lower case and separated by a comma and a space. The expected
        // name shows that an empty name falls back to the reference code and that names are joined
        // with " + ". The result is inactive because US-0002 is inactive.
        ActivityReferenceLookupClient.Result both = client.lookup(ActivityKind.POTA, "us-0001, us-0002");
        assertTrue(both.found);
        assertEquals("Acadia National Park + US-0002", both.name);
        assertFalse(both.active);
        // A single missing reference is enough to make the whole lookup not found.
        assertFalse(client.lookup(ActivityKind.POTA, "US-0001,US-0003").found);   // US-0003: 404
        // The summit code is also accepted in lower case.
        ActivityReferenceLookupClient.Result summit = client.lookup(ActivityKind.SOTA, "w7a/cn-001");
        assertTrue(summit.found);
        assertEquals("Humphreys Peak", summit.name);
    }

    @Test
    public void theWwffDirectoryReplacesTheCatalogueAndIsThenKeptWhenUnchanged() throws Exception {
        // ONFF-0003 below has no latitude or longitude, so only two of the three rows should be
        // counted.
        String header = "reference,status,name,continent,program,dxcc,state,county,iota,dateApproved,latitude,longitude,"
                + "c12,c13,c14,c15,c16,c17,c18,c19,c20,iaruLocator,region\n";
        standIns.servers.documents.put("https://wwff.co/wwff-data/wwff_directory.csv", "text/csv", header
                + "ONFF-0001,active,Park One,EU,ONFF,ON,,,,2012-01-01,50.5,4.5,,,,,,,,,,JO20,Brussels\n"
                + "ONFF-0002,active,Park Two,EU,ONFF,ON,,,,2012-01-01,51.0,5.0,,,,,,,,,,JO21,Antwerp\n"
                + "ONFF-0003,active,No Position,EU,ONFF,ON,,,,2012-01-01,,,,,,,,,,,,,\n");
        // Clears the shared catalog database singleton so this test does not reuse one left behind
        // by an earlier test.
        WwffCatalogDatabase.INSTANCE = null;
        CatalogImporter wwff = new CatalogImporter(RuntimeEnvironment.getApplication(), 2);
        // The refresh time of 1000 ms is passed in, and the summary records it as startTime and
        // the number of references kept as rank.
        new ReferenceListUpdater(3, wwff, null).refresh(1_000L);
        LogEntry summary = (LogEntry) wwff.state;
        assertEquals(2, summary.rank);
        assertEquals(1_000L, summary.startTime);
        assertFalse(summary.callsign.isEmpty());   // the directory's ETag, sent back next time

        // Unchanged: only the check time moves, the references stay.
        new ReferenceListUpdater(3, wwff, null).refresh(2_000L);
        // The count is still 2 after the unchanged refresh.
        assertEquals(2, ((LogEntry) wwff.state).rank);
        assertEquals(2_000L, ((LogEntry) wwff.state).startTime);
        assertEquals(summary.callsign, ((LogEntry) wwff.state).callsign);
    }
}
