/*
 * Caches, for each inset type, the rectangles reported by a WindowInsetsCompat, in one table for
 * the plain query and one for the query that ignores visibility. Both tables are filled from the
 * constructor.
 */
package unnamed;

import android.graphics.Rect;

import java.util.List;

public abstract class RectTable {
    public final Rect[][] portraitRects = new Rect[10][];
    public final Rect[][] landscapeRects = new Rect[10][];

    public void loadRects(WindowInsetsCompat insets) {
        // type walks the single-bit values 1, 2, 4 up to 512, ten in all, which fills the ten
        // slots. DisplayUtils.indexOf maps each bit to its slot.
        for (int type = 1; type <= 512; type <<= 1) {
            List<Rect> portrait = insets.impl.rectsFor(type);
            int index = DisplayUtils.indexOf(type);
            portraitRects[index] = portrait.toArray(new Rect[portrait.size()]);

            // Type 8 is skipped for the visibility-ignoring query, so its landscape slot stays
            // null.
            if (type != 8) {
                List<Rect> landscape = insets.impl.rectsIgnoringVisibility(type);
                landscapeRects[index] = landscape.toArray(new Rect[landscape.size()]);
            }
        }
    }

    public RectTable() {
        // The no-argument constructor loads from a default WindowInsetsCompat.
        this(new WindowInsetsCompat());
    }

    public RectTable(WindowInsetsCompat insets) {
        loadRects(insets);
    }

    public final void reset() {
    }

    public abstract WindowInsetsCompat createLayout();
}
