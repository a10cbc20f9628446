package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loads the base map under MapView's viewport. The tiles come from the provider's tile source, or
 * with AUTOMATIC from the regional layer covering each tile (MapLayerInfo.of). Each request hands
 * the sink a TileState: every tile's screen placement (null bitmap while loading, which the view
 * paints as a placeholder), the layers in use for the attribution, and the provider.
 */
public final class TileLoader implements AutoCloseable, TileCallback {
    public final TileCache cache;
    public final MapProvider provider;
    public final Consumer<TileState> sink;
    // Bitmaps of the tiles on screen, by cache key.
    public final HashMap<String, Bitmap> visibleTiles = new HashMap<>();
    public volatile boolean closed;
    // The viewport, written by the map view before each requestTiles.
    public double latitude;
    public double longitude;
    public double zoom;
    public int width;
    public int height;
    // Offline, only tiles already in memory are shown and nothing is asked of the network cache.
    public boolean offline;

    public TileLoader(TileCache cache, MapProvider provider, Consumer<TileState> sink) {
        this.cache = cache;
        this.provider = provider == null ? MapProvider.AUTOMATIC : provider;
        this.sink = sink;
    }

    public final synchronized void requestTiles() {
        if (closed) return;
        if (width <= 0 || height <= 0) {
            cache.bitmaps.retainKeys(this, Collections.emptySet());
            visibleTiles.clear();
            sink.accept(new TileState(Collections.emptyList(), Collections.emptyList(), provider));
            return;
        }
        // The cache serves zoom 1..13; tiles of the nearest lower level are scaled to the view.
        final int tileZoom = Math.max(1, Math.min(13, (int) Math.floor(zoom)));
        final int tilesPerSide = 1 << tileZoom;
        final double scale = MapCamera.zoomToScale(zoom);
        final double tileSize = scale / tilesPerSide;
        // World pixel of the view's top-left corner; the camera centre sits mid-view.
        final double originX = MapCamera.longitudeToX(longitude, scale) - width * 0.5d;
        final double originY = MapCamera.latitudeToY(latitude, scale) - height * 0.5d;
        final int firstX = (int) Math.floor(originX / tileSize);
        final int lastX = (int) Math.floor((originX + width) / tileSize);
        final int firstY = Math.max(0, (int) Math.floor(originY / tileSize));
        final int lastY = Math.min(tilesPerSide - 1, (int) Math.floor((originY + height) / tileSize));
        final HashSet<String> keys = new HashSet<>();
        final LinkedHashSet<MapLayerInfo> layers = new LinkedHashSet<>();
        final ArrayList<MapTilePlacement> placements = new ArrayList<>();
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                // Columns wrap around the antimeridian; the screen position keeps the unwrapped x.
                final int wrappedX = (x % tilesPerSide + tilesPerSide) % tilesPerSide;
                final MapLayerInfo layer = provider.tileSource != null
                        ? provider.tileSource : MapLayerInfo.of(tileZoom, wrappedX, y);
                final String key = TileBitmapCache.tileKey(layer, tileZoom, wrappedX, y);
                keys.add(key);
                layers.add(layer);
                Bitmap bitmap = cache.get(key);
                if (bitmap == null && !offline) {
                    // Online, a tile missing from the disk cache (or stale there) is fetched.
                    bitmap = cache.bitmaps.getTile(layer, tileZoom, wrappedX, y, true, false, this);
                    if (bitmap != null && bitmap.isRecycled()) {
                        bitmap = null;
                    }
                    cache.put(key, bitmap);
                }
                if (bitmap != null) {
                    visibleTiles.put(key, bitmap);
                } else {
                    visibleTiles.remove(key);
                }
                final float left = (float) (x * tileSize - originX);
                final float top = (float) (y * tileSize - originY);
                placements.add(new MapTilePlacement(left, top, (float) (left + tileSize), (float) (top + tileSize), bitmap));
            }
        }
        // Loads for tiles that left the view are dropped.
        cache.bitmaps.retainKeys(this, offline ? Collections.emptySet() : keys);
        visibleTiles.keySet().retainAll(keys);
        sink.accept(new TileState(placements, new ArrayList<>(layers), provider));
    }

    @Override
    public final void onTileLoaded(String key, Bitmap bitmap) {
        // A failed load (null) leaves the placeholder; it is not asked again here, so it cannot loop.
        if (bitmap == null || closed) return;
        cache.put(key, bitmap);
        requestTiles();
    }

    @Override
    public final synchronized void close() {
        if (closed) return;
        closed = true;
        cache.bitmaps.retainKeys(this, Collections.emptySet());
        visibleTiles.clear();
    }
}
