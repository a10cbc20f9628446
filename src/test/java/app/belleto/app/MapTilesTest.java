/*
 * Loads one OpenTopoMap tile through TileBitmapCache's loader three times. The first, cold load
 * decodes the PNG and returns a bundle naming the tile's URL. A reload given that bundle and
 * bitmap gets the same bitmap back. A tile that was never registered raises an IOException
 * carrying the HTTP status.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.LocalCacheStore;
import unnamed.MapLayerInfo;
import unnamed.MapTile;
import unnamed.TileBitmapCache;
import unnamed.TileResult;

/** Map tiles: a tile is fetched once, then revalidated with its ETag and the decoded bitmap kept. */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {
    @Rule
    public final StandInServers standIns = new StandInServers();

    /**
     * Encodes a blank size × size RGB image as PNG bytes through ImageIO, giving the loader a real
     * image to decode.
     */
    private static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aTileIsRevalidatedAndAMissingTileFails() throws Exception {
        // The path is zoom 3, x 4, y 2; only this tile is registered.
        standIns.servers.documents.put("https://tile.opentopomap.org/3/4/2.png", "image/png", png(256));
        LocalCacheStore loader = new TileBitmapCache(RuntimeEnvironment.getApplication()).loader;

        TileResult first = loader.loadTile(MapLayerInfo.OPEN_TOPO_MAP, 3, 4, 2, null, null);
        assertEquals(256, first.bitmap.getWidth());
        MapTile tile = (MapTile) ((java.util.List<?>) first.bundle.value).get(0);
        assertEquals("https://tile.opentopomap.org/3/4/2.png", tile.url);

        // The earlier bundle and bitmap are passed in so the loader can revalidate instead of
        // fetching anew.
        TileResult again = loader.loadTile(MapLayerInfo.OPEN_TOPO_MAP, 3, 4, 2, first.bundle, first.bitmap);
        assertSame(first.bitmap, again.bitmap);   // 304: nothing decoded again

        try {
            // x 5 has no registered document, so the server answers 404.
            loader.loadTile(MapLayerInfo.OPEN_TOPO_MAP, 3, 5, 2, null, null);
            fail("a missing tile was loaded");
        } catch (IOException expected) {
            assertEquals("Map service returned HTTP 404", expected.getMessage());
        }
    }
}
