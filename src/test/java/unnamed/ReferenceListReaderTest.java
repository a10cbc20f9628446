/*
 * Feeds in-memory CSV text to the WWFF directory reader and the WWBOTA master-list reader. The
 * WWFF helper fills 23 columns with fixed values, so test rows differ only in reference, name and
 * coordinates. Rows that lack a coordinate, have too few columns or have an out-of-range or
 * non-numeric position are dropped. Quoted names keep their commas and doubled quotes. A header
 * that does not match makes either reader throw IOException, and a WWBOTA list left with no placed
 * row throws IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The WWFF directory and the WWBOTA master list, read into the reference catalogues. */
public class ReferenceListReaderTest {
    private static InputStreamReader text(String value) {
        // UTF-8 on both sides keeps the leading byte-order mark and the quote characters intact.
        return new InputStreamReader(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    private static String wwffRow(String reference, String name, String latitude, String longitude) {
        // Columns 10 and 11 carry latitude and longitude, and column 22 is read back as the
        // region, here "CT".
        String[] columns = new String[23];
        java.util.Arrays.fill(columns, "");
        columns[0] = reference;
        columns[1] = "active";
        columns[2] = name;
        columns[3] = "NA";
        columns[4] = "KFF";
        columns[9] = "2015-01-01";
        columns[10] = latitude;
        columns[11] = longitude;
        columns[21] = "FN31pr";
        columns[22] = "CT";
        return String.join(",", columns);
    }

    @Test
    public void theWwffDirectoryKeepsPlacedReferencesAndQuotedNames() throws IOException {
        // The header is built with the same helper, with "status" in place of "active" and a
        // leading byte-order mark. It is accepted, so the mark does not break the header check.
        String header = "\ufeff" + wwffRow("reference", "name", "latitude", "longitude").replace("active", "status");
        // Two of four rows survive. KFF-0002 has no latitude and KFF-0003 has only three columns.
        // The \r\n ending on the first row is accepted too.
        List<?> records = ReferenceListReader.readWwffDirectory(text(header + "\n"
                + wwffRow("KFF-0001", "\"Acadia, National Park\"", "44.35", "-68.21") + "\r\n"
                + wwffRow("KFF-0002", "No Coordinates", "", "-68.21") + "\n"
                + "KFF-0003,active,Short Row\n"
                + wwffRow("KFF-0004", "\"Say \"\"Hi\"\"\"", "41.0", "-72.0")));
        assertEquals(2, records.size());
        WwffRecord acadia = (WwffRecord) records.get(0);
        assertEquals("KFF-0001", acadia.reference);
        assertEquals("Acadia, National Park", acadia.name);
        assertEquals("CT", acadia.region);
        assertEquals(44.35, acadia.latitude, 1e-9);
        // The doubled quotes "" inside a quoted field become a single ".
        assertEquals("Say \"Hi\"", ((WwffRecord) records.get(1)).name);
    }

    @Test
    public void aListWithAWrongHeaderOrNoPlacedReferenceIsRefused() throws IOException {
        try {
            ReferenceListReader.readWwffDirectory(text("reference,status,name\n"));
            fail("a short WWFF header was accepted");
        } catch (IOException expected) {
            assertEquals("WWFF directory header is invalid", expected.getMessage());
        }
        try {
            ReferenceListReader.readWwbotaMasterList(text("REFERENCE,NAME\nB/G-0001,Bunker\n"));
            fail("a WWBOTA list without its columns was accepted");
        } catch (IOException expected) {
            assertEquals("WWBOTA master-list header is invalid", expected.getMessage());
        }
        String bunkers = "scheme,dxcc,reference,name,type,lat,long,locator,extra\n";
        // The first bunker is kept, even with a ninth extra column. The second is dropped because
        // a latitude of 95 lies beyond 90.
        assertEquals(1, ReferenceListReader.readWwbotaMasterList(text(bunkers
                + "UKBOTA,G,B/G-0001,\"Bunker, one\",Pillbox,51.5,-0.1,IO91wm,x\n"
                + "UKBOTA,G,B/G-0002,Bunker two,Pillbox,95.0,-0.1,IO91wm\n")).size());
        try {
            // Non-numeric coordinates leave no placed bunker, which is reported as an empty list
            // rather than as an IOException.
            ReferenceListReader.readWwbotaMasterList(text(bunkers + "UKBOTA,G,B/G-0002,Bunker two,Pillbox,x,y,IO91wm\n"));
            fail("a list with no placed bunker was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("WWBOTA master list is empty"));
        }
    }
}
