/*
 * Abstract tile provider that keeps a tile array, a count and the current index.
 */
package unnamed;

public abstract class TileSource {
   public int tileIndex;
   public ResultHolder2[] tiles;
   public int tileCount;

   public abstract ResultHolder2 currentTile();

   public abstract ResultHolder2[] allTiles();
}
