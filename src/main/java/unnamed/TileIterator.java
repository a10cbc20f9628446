/*
 * Yields map tile coordinates around a center one call at a time, level by level in the fixed zoom
 * order of levelOrder, and returns null once the last level is exhausted. Zooms above 8 cover a
 * box of 250 km radius (zooms 9 to 11) or 50 km (12 and 13) around the center. Zooms 8 and below
 * walk the whole world grid but return only tiles whose bounds meet the center's region. The
 * cursor fields persist between calls, so each next() resumes where the last one stopped.
 */
package unnamed;

public final class TileIterator {
    public final int[] levelOrder = new int[]{12, 13, 9, 10, 11, 1, 2, 3, 4, 5, 6, 7, 8};
    public final GridPosition center;
    public int levelIndex = -1;
    public int zoom, column, row, firstColumn, lastColumn, lastRow;

    public TileIterator(GridPosition center) {
        this.center = center;
    }

    public final TileSet next() {
        while (true) {
            int level = this.levelIndex;
            GridPosition center = this.center;
            // A new level begins on the first call, or once the row cursor has passed lastRow.
            if (level < 0 || this.row > lastRow) {
                level++;
                this.levelIndex = level;
                int[] order = levelOrder;
                if (level >= order.length) {
                    return null;
                }
                int newZoom = order[level];
                zoom = newZoom;
                int tiles = 1 << newZoom;
                int endRow;
                if (newZoom <= 8) {
                    firstColumn = 0;
                    endRow = tiles - 1;
                    lastColumn = endRow;
                    row = 0;
                    lastRow = endRow;
                    // Region 3 starts past the last row, so the level yields nothing and the loop
                    // moves straight on to the next zoom.
                    if (center.region == 3) {
                        row = tiles;
                    }
                } else {
                    // The radius is expressed as an angle: the distance in km divided by Earth's
                    // mean radius. For example, 250 km gives about 0.0392 rad, or 2.25 degrees.
                    double radius = (newZoom <= 11 ? 250.0 : 50.0) / 6371.0088;
                    double radiusDegrees = Math.toDegrees(radius);
                    double latitude = center.latitude;
                    double longitude = center.longitude;
                    double halfWidth;
                    // A box that reaches a pole spans every longitude.
                    if (Math.abs(latitude) + radiusDegrees >= 90.0) {
                        halfWidth = 180.0;
                    } else {
                        // The longitude half-width widens with latitude. For 250 km it is about
                        // 2.25 degrees at the equator and about 4.5 degrees at 60 degrees.
                        halfWidth = Math.toDegrees(Math.asin(Math.sin(radius) / Math.cos(Math.toRadians(latitude))));
                    }
                    double tileCount = tiles;
                    // lastColumn is capped at tiles-1 past firstColumn so no column repeats.
                    // Columns may fall outside 0..tiles-1 and are wrapped below. For example, at
                    // zoom 9 and longitude 179, the columns run 507..513, which wrap to 507..511,
                    // 0 and 1.
                    lastColumn = Math.min((firstColumn = (int) Math.floor((longitude - halfWidth + 180.0) / 360.0 * tileCount)) + tiles - 1, (int) Math.floor((longitude + halfWidth + 180.0) / 360.0 * tileCount));
                    // Rows are walked from the row of latitude plus radius to the row of latitude
                    // minus radius.
                    this.row = GridPosition.tileRow(latitude + radiusDegrees, tiles);
                    endRow = GridPosition.tileRow(latitude - radiusDegrees, tiles);
                    lastRow = endRow;
                }
                this.column = firstColumn;
                if (this.row > endRow) {
                    continue;
                }
            }
            int tiles = 1 << zoom;
            int tileColumn = Math.floorMod(column, tiles);
            int currentRow = this.row;
            // The cursor advances before the tile is returned: columns run across each row, then
            // the next row begins.
            if (++this.column > lastColumn) {
                column = firstColumn;
                this.row = currentRow + 1;
            }
            if (zoom > 8) {
                return new TileSet(zoom, tileColumn, currentRow);
            }
            int region = center.region;
            double tileCount = tiles;
            // These are the inverse Web Mercator bounds of the tile. At zoom 1, row 0, north is
            // about 85.05 degrees and south is 0.
            double south = Math.toDegrees(Math.atan(Math.sinh((1.0 - (currentRow + 1) * 2.0 / tileCount) * Math.PI)));
            double north = Math.toDegrees(Math.atan(Math.sinh((1.0 - currentRow * 2.0 / tileCount) * Math.PI)));
            double west = tileColumn * 360.0 / tileCount - 180.0;
            double east = (tileColumn + 1) * 360.0 / tileCount - 180.0;
            if (region == 0) {
                throw null;
            }
            // A region other than 1 or 2 drops the tile. Region 1 accepts a tile that meets any of
            // six latitude/longitude boxes; region 2 uses a single fixed box. Both overlap tests
            // include the edges.
            if (region != 2) {
                if (region != 1) {
                    continue;
                }
                double[][] boxes = CodeUtils.regionPolygon;
                for (int index = 0; index < 6; index++) {
                    double[] box = boxes[index];
                    double minLatitude = box[0];
                    double maxLatitude = box[1];
                    double minLongitude = box[2];
                    double maxLongitude = box[3];
                    if (north >= minLatitude && south <= maxLatitude && east >= minLongitude && west <= maxLongitude) {
                        return new TileSet(zoom, tileColumn, currentRow);
                    }
                }
            } else if (north >= 41.7 && south <= 83.2 && east >= -141.0 && west <= -52.0) {
                return new TileSet(zoom, tileColumn, currentRow);
            }
        }
    }
}
