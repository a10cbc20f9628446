package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * The park catalog's parser, which the park catalog updater runs (KindedTask kind 5) on the
 * bundled or downloaded POTA CSV. kind is the catalog format the attach asks for.
 */
public final class ParkParser {
    public final int kind;

    public ParkParser(int kind) {
        this.kind = kind;
    }

    /** The parks of the CSV, as SpotSupport.parsePotaCatalog reads them. */
    public List parse(InputStreamReader reader) throws IOException {
        return SpotSupport.parsePotaCatalog(reader);
    }
}
