package unnamed;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base map's tiles in memory, in front of the shared TileBitmapCache. Tiles kept here are what
 * the map still shows offline; MapView empties them under lock when it goes back online, so fresh
 * loads replace them.
 */
public final class TileCache {
    // A few screens of 256-pixel tiles; the least recently shown tile goes first.
    public static final int MAX_MEMORY_TILES = 128;

    public final Object lock = new Object();
    public final TileBitmapCache bitmaps;
    public final LinkedHashMap<String, Bitmap> memoryTiles =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MAX_MEMORY_TILES;
                }
            };

    public TileCache(TileBitmapCache bitmaps) {
        this.bitmaps = bitmaps;
    }

    /** The tile kept in memory under key, or null; a recycled bitmap is dropped, not returned. */
    public final Bitmap get(String key) {
        synchronized (lock) {
            Bitmap bitmap = memoryTiles.get(key);
            if (bitmap != null && bitmap.isRecycled()) {
                memoryTiles.remove(key);
                return null;
            }
            return bitmap;
        }
    }

    public final void put(String key, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        synchronized (lock) {
            memoryTiles.put(key, bitmap);
        }
    }
}
