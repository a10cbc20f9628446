package unnamed;

import android.graphics.Bitmap;

/** A loaded map tile: the composed bitmap and the layers it was drawn from. */
public final class TileResult {
    public final Bitmap bitmap;
    public final CachedValue bundle;

    public TileResult(Bitmap bitmap, CachedValue bundle) {
        this.bitmap = bitmap;
        this.bundle = bundle;
    }
}
