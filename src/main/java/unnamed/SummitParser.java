package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The summit catalog's parser, which the summit catalog updater runs (KindedTask kind 6) on the
 * bundled or downloaded SOTA summit list; the counterpart of ParkParser for the park catalog.
 */
public final class SummitParser {
    /** Parses the list into cache (the SOTA batch writer) and returns the number of rows added. */
    public int parse(InputStreamReader reader, ActionDispatcher cache) throws IOException {
        return SotaCatalogParser.parseSummits(reader, cache);
    }
}
