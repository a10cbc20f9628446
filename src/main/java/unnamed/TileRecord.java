package unnamed;

/**
 * The map tiles the activation runtime draws its map with (MainActivity.mapTiles); the attach
 * hands it to ActivationRuntime beside the tile bitmap cache.
 */
public final class TileRecord {
}
