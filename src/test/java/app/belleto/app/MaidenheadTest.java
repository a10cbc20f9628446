package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaidenheadTest {
    @Test
    public void locatorAndCentreRoundTrip() {
        assertEquals("JN58", Maidenhead.locator(48.5, 11.0, 4));
        assertEquals("FN31PR", Maidenhead.locator(41.714, -72.727, 6));
        Maidenhead.LatLon centre = Maidenhead.center("JN58");
        assertEquals(48.5, centre.latitude, 1e-9);
        assertEquals(11.0, centre.longitude, 1e-9);
        Maidenhead.LatLon square = Maidenhead.center("fn31pr");
        assertEquals("FN31PR", Maidenhead.locator(square.latitude, square.longitude, 6));
    }

    @Test
    public void edgesAndInvalidLocators() {
        assertEquals("RR99", Maidenhead.locator(90.0, 180.0, 4));
        assertNull(Maidenhead.center("ZZ00"));
        assertNull(Maidenhead.center("JN"));
        assertFalse(Maidenhead.isValid("JN58a"));
        assertTrue(Maidenhead.isValid("jn58td"));
    }

    @Test
    public void distanceBetweenSquares() {
        // JN58 (48.5N 11E) to FN31 (41.5N 71W): about 6,311 km on the great circle
        assertEquals(6311.0, Maidenhead.distanceKm("JN58", "FN31"), 5.0);
        assertTrue(Double.isNaN(Maidenhead.distanceKm("JN58", "??")));
    }
}
