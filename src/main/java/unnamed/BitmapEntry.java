/*
 * Pairs a bitmap with a long timestamp, both set once at construction.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapEntry {
    public final Bitmap bitmap;
    public final long timestamp;

    public BitmapEntry(Bitmap bitmap, long timestamp) {
        this.bitmap = bitmap;
        this.timestamp = timestamp;
    }
}
