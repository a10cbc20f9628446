package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * An overlay of tiles painted over the base map (the weather radar of MapView.radarLayer). It asks
 * the shared TileBitmapCache for the tiles under the viewport the map view last set, and hands the
 * screen placements of the loaded ones to its sink, which the map view paints above its base tiles.
 */
public final class TileLayer implements AutoCloseable, TileCallback {
    public final TileBitmapCache cache;
    public final MapLayerInfo layer;
    public final Consumer<List<MapTilePlacement>> sink;
    // Loaded bitmaps of the tiles now on screen, by cache key.
    public final HashMap<String, Bitmap> visibleTiles = new HashMap<>();
    // Keys asked of the cache whose load has not answered yet.
    public final HashSet<String> pendingTiles = new HashSet<>();
    public volatile boolean closed;
    // The viewport, written by the map view before each refresh.
    public double latitude;
    public double longitude;
    public double zoom;
    public int width;
    public int height;
    public boolean offline;

    public TileLayer(TileBitmapCache cache, MapLayerInfo layer, Consumer<List<MapTilePlacement>> sink) {
        this.cache = cache;
        this.layer = layer;
        this.sink = sink;
    }

    /** Asks again for the tiles of the current viewport, after the layer's state was cleared. */
    public final void refresh() {
        refresh(false);
    }

    /**
     * Places the tiles of the current viewport. Cached tiles are placed at once; missing ones are
     * queued in the cache and placed when onTileLoaded reports them. Offline, nothing is shown:
     * the layer's tiles are live data that no download can bring up to date.
     */
    public final synchronized void refresh(boolean force) {
        if (closed) return;
        if (offline || width <= 0 || height <= 0) {
            cache.retainKeys(this, Collections.emptySet());
            visibleTiles.clear();
            pendingTiles.clear();
            sink.accept(Collections.emptyList());
            return;
        }
        // The cache serves zoom 1..13; the tiles of the nearest lower level are scaled to the view.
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
        final ArrayList<MapTilePlacement> placements = new ArrayList<>();
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                // Columns wrap around the antimeridian; the screen position keeps the unwrapped x.
                final int wrappedX = (x % tilesPerSide + tilesPerSide) % tilesPerSide;
                final String key = TileBitmapCache.tileKey(layer, tileZoom, wrappedX, y);
                keys.add(key);
                // A tile missing from the cache, or stale there, is fetched; force fetches it anew.
                final Bitmap bitmap = cache.getTile(layer, tileZoom, wrappedX, y, true, force, this);
                if (bitmap == null || bitmap.isRecycled()) {
                    visibleTiles.remove(key);
                    pendingTiles.add(key);
                    continue;
                }
                visibleTiles.put(key, bitmap);
                final float left = (float) (x * tileSize - originX);
                final float top = (float) (y * tileSize - originY);
                placements.add(new MapTilePlacement(left, top, (float) (left + tileSize), (float) (top + tileSize), bitmap));
            }
        }
        // Loads for tiles that left the view are dropped, and so is what the layer kept of them.
        cache.retainKeys(this, keys);
        visibleTiles.keySet().retainAll(keys);
        pendingTiles.retainAll(keys);
        sink.accept(Collections.unmodifiableList(placements));
    }

    @Override
    public final void onTileLoaded(String key, Bitmap bitmap) {
        synchronized (this) {
            if (closed || !pendingTiles.remove(key)) return;
        }
        // A failed load (null) is not asked again here, so a tile that cannot load does not loop.
        if (bitmap != null) {
            refresh(false);
        }
    }

    /** Detaches from the cache, which stays open for the base map, and clears the overlay. */
    public final synchronized void release() {
        if (closed) return;
        closed = true;
        cache.retainKeys(this, Collections.emptySet());
        visibleTiles.clear();
        pendingTiles.clear();
        sink.accept(Collections.emptyList());
    }

    @Override
    public final void close() {
        release();
    }
}
