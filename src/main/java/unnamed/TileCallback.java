package unnamed;

import android.graphics.Bitmap;

/** Told when a map tile that it asked TileBitmapCache for has loaded; bitmap is null on failure. */
public interface TileCallback {
    void onTileLoaded(String key, Bitmap bitmap);
}
