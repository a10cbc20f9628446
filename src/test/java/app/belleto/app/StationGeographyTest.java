package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.Geography;
import unnamed.LogForwarder;
import unnamed.SwitchedCallback;
import unnamed.TagGroup;

/**
 * A station's country and state or province, from the prefix and grid tables packaged with the
 * app, read as the start's geography loader reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StationGeographyTest {
    private static Geography geography;

    private static Geography tables() throws Exception {
        if (geography == null) {
            geography = new SwitchedCallback(13, RuntimeEnvironment.getApplication().getResources(),
                    new LogForwarder(null, 2)).loadDataTables();
        }
        return geography;
    }

    private static void assertGroup(String country, String code, TagGroup group, String... areas) {
        assertEquals(country, group.name);
        assertEquals(code, group.prefix);
        assertEquals(Arrays.asList(areas), group.suffixes);
    }

    @Test
    public void aCallsignAndGridGiveCountryAndState() throws Exception {
        Geography tables = tables();
        // FN42 straddles Massachusetts and New Hampshire.
        assertGroup("UNITED STATES", "US", tables.resolveGroup("K1ABC", "FN42ab"), "MA", "NH");
        assertGroup("CANADA", "CA", tables.resolveGroup("VE3ABC", "FN03"), "ON");
        // Outside the US and Canada no area is given, whatever the grid.
        assertGroup("GERMANY", "DE", tables.resolveGroup("<dl1abc>", "FN42"));
    }

    @Test
    public void portablePrefixesAndMissingDataFollowTheirRules() throws Exception {
        Geography tables = tables();
        // The longest prefix over the whole call and its parts wins, in either order.
        assertGroup("CANADA", "CA", tables.resolveGroup("VE3/K1ABC", ""), "ON");
        assertGroup("CANADA", "CA", tables.resolveGroup("K1ABC/VE7", ""), "BC");
        assertGroup("UNITED STATES", "US", tables.resolveGroup("KH6ABC", ""));
        // A Canadian call without a grid takes its province from the call area.
        assertGroup("CANADA", "CA", tables.resolveGroup("VA2XYZ", "JJ00"), "QC");
        // A call the tables do not know is placed by a US grid alone, and otherwise not at all.
        assertGroup("UNITED STATES", "US", tables.resolveGroup("Q1ZZZ", "FN31"), "CT", "NY");
        assertSame(TagGroup.EMPTY, tables.resolveGroup("Q1ZZZ", "JO62"));
    }
}
