package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Maidenhead grid the program makes from a position (a GPS fix, the station panel, spots, the
 * activation map): a field of 20 by 10 degrees, a square of 2 by 1, a subsquare of 1/12 by 1/24.
 */
public class GridLocatorTest {

    @Test
    public void aPositionGivesItsFieldSquareAndSubsquareAndTheEdgesStayInTheGrid() {
        // Field F/N, square 3/1, subsquare M/M (7 and 1.5 degrees into field FN, centre of FN31).
        assertEquals("FN31", ActivationUtils.toGridLocator(41.5, -73.0, 4));
        assertEquals("FN31MM", ActivationUtils.toGridLocator(41.5, -73.0, 6));
        // Eight asks for no more than the subsquare.
        assertEquals("FN31MM", ActivationUtils.toGridLocator(41.5, -73.0, 8));
        // South and west of the origin, and east of it in the south.
        assertEquals("GF05TJ", ActivationUtils.toGridLocator(-34.6, -58.4, 6));
        assertEquals("QF56OD", ActivationUtils.toGridLocator(-33.86, 151.21, 6));
        assertEquals("JJ00AA", ActivationUtils.toGridLocator(0.0, 0.0, 6));
        // The south pole at 180 degrees west is the first subsquare; the north pole at 180
        // degrees east the last one, in field R, not past it.
        assertEquals("AA00AA", ActivationUtils.toGridLocator(-90.0, -180.0, 6));
        assertEquals("RR99XX", ActivationUtils.toGridLocator(90.0, 180.0, 6));
        assertEquals("RA90XA", ActivationUtils.toGridLocator(-90.0, 180.0, 6));
        // What lies past the edges is held at them.
        assertEquals("AR09AX", ActivationUtils.toGridLocator(95.0, -190.0, 6));
    }
}
