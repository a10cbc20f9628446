/*
 * Checks, under Robolectric, how a map view sized 1000 by 800 px frames the areas in its path
 * layer, including a pair that meets at the 180th meridian. It then checks that a zoom by hand
 * locks the camera, so a later fitToContent leaves both zoom and centre alone. The view is
 * measured and laid out first, which gives the fit its pixel size. A second test calls the
 * camera's fitBounds directly with two areas on opposite sides of the globe.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logbook map frames its areas (across the date line too), and a zoom by hand holds the view. */
@RunWith(RobolectricTestRunner.class)
public class MapFramingTest {
    /**
     * Natural-log ratio, so each doubling of scale adds one to the result. For example, log2(8) =
     * 3. The expected zoom levels are built from it.
     */
    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    /**
     * Builds an area with an empty list and a true flag. Only the four bounds feed the framing
     * assertions.
     */
    private static GeoArea area(String name, double minLat, double maxLat, double minLon, double maxLon) {
        return new GeoArea(name, minLat, maxLat, minLon, maxLon, Collections.emptyList(), true);
    }

    @Test
    public void framesAreasAcrossTheDateLineAndKeepsAZoomByHand() {
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1000, 800);
        // 170..178 and -178..-170 join across the date line as 170..190. That gives a centre of
        // 180 and a half-span of 10 degrees, with latitude 0..10 centred on 5.
        map.pathLayer = new ReadOnlyList(Arrays.asList(area("west of the line", 0, 10, 170, 178),
                area("east of the line", 0, 10, -178, -170)));
        map.fitToContent();

        MapCamera camera = map.viewport;
        assertEquals(5.0, camera.latitude, 1e-9);
        // The absolute value accepts either 180 or -180, which name the same meridian.
        assertEquals(180.0, Math.abs(camera.longitude), 1e-9);
        // The widest half-span is 10 degrees of longitude; it fills 40 % of the 1000 px width.
        assertEquals(log2(400.0 / (10.0 / 360.0 * 256.0)), camera.zoom, 1e-9);
        // Worked value for the zoom above: 10/360*256 ≈ 7.11 px, 400/7.11 ≈ 56.25, log2 ≈ 5.81.
        assertFalse(camera.locked);

        // A scale factor of 2 adds exactly one zoom level (log2 2 = 1). The centre stays within
        // 1e-6 and the camera becomes locked.
        map.zoomBy(2.0);
        double zoomed = camera.zoom;
        assertEquals(log2(400.0 / (10.0 / 360.0 * 256.0)) + 1.0, zoomed, 1e-9);
        assertEquals(5.0, camera.latitude, 1e-6);
        assertEquals(180.0, Math.abs(camera.longitude), 1e-6);
        assertTrue(camera.locked);

        // Once zoomed by hand, new data no longer reframes the view.
        map.pathLayer = new ReadOnlyList(Arrays.asList(area("far away", 40, 50, -80, -70)));
        map.fitToContent();
        assertEquals(zoomed, camera.zoom, 1e-9);
        assertEquals(5.0, camera.latitude, 1e-6);

        // A factor of 1e9 would add about 29.9 levels, but the zoom is clamped at 16.
        map.zoomBy(1e9);
        assertEquals(16.0, camera.zoom, 1e-9);
    }

    @Test
    public void areasOnOppositeSidesOfTheGlobeFallBackToTheFirstArea() {
        MapCamera camera = new MapCamera(0, 0, 2, false);
        camera.fitBounds(new ReadOnlyList(Arrays.asList(area("east", -10, 10, 80, 100),
                area("west", -10, 10, -100, -80))), 1000, 800);
        // The centre falls back to the first area's middle, (80 + 100) / 2 = 90.
        assertEquals(90.0, camera.longitude, 1e-9);
        assertEquals(0.0, camera.latitude, 1e-9);
        // The west area's far edge lies 170 degrees from that centre.
        assertEquals(log2(400.0 / (170.0 / 360.0 * 256.0)), camera.zoom, 1e-9);
    }
}
