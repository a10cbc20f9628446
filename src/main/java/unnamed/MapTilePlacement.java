package unnamed;

import android.graphics.Bitmap;

/**
 * A tile as the map view paints it: its screen rectangle and its bitmap, null while the tile is
 * not loaded yet (the view then paints a placeholder square).
 */
public final class MapTilePlacement {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final Bitmap bitmap;

    public MapTilePlacement(float left, float top, float right, float bottom, Bitmap bitmap) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.bitmap = bitmap;
    }
}
