package unnamed;

import java.util.Map;

/**
 * The area shapes loaded for a map overlay, keyed by area code, and whether loading failed.
 */
public final class AreaLoadResult {
    public final Map areas;
    public final boolean failed;

    public AreaLoadResult(Map areas, boolean failed) {
        this.areas = areas;
        this.failed = failed;
    }
}
