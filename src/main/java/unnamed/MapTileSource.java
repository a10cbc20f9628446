package unnamed;

import java.util.List;

/** A map layer's tile addresses: one URL for each layer drawn on a tile. */
public interface MapTileSource {
    List<String> urlsFor(int zoom, int x, int y);
}
