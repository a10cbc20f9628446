package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/** LRU cache of decoded bitmaps, bounded by their allocated bytes. */
public final class BitmapCache extends LruCache<String, BitmapEntry> {

    /**
     * The limit is in bytes, because sizeOf reports allocated bytes.
     */
    public BitmapCache(int maximumBytes) {
        super(maximumBytes);
    }

    @Override
    public int sizeOf(String key, BitmapEntry value) {
        Bitmap bitmap = value == null ? null : value.bitmap;
        // An entry with no bitmap counts as 0 bytes and uses none of the budget.
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }
}
