/*
 * Value type for a tile position: equals and hashCode both use zoom, column and row, so equal
 * positions match as map or set keys, and toString gives the zoom/x/y form.
 */
package unnamed;

/** One map tile position: zoom level, column and row in the slippy-map grid. */
public final class TileSet {
    public final int zoom;
    public final int x;
    public final int y;

    public TileSet(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TileSet)) {
            return false;
        }
        TileSet that = (TileSet) other;
        return zoom == that.zoom && x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        // Example: zoom 2, x 1, y 3 hashes to (2*31+1)*31+3 = 1956.
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
