package unnamed;

import java.util.Map;

/**
 * One computed area overlay of the logbook map: the outlines to draw, the worked areas by key
 * (AreaTally values, in the order first seen), the loaded shapes by key, how many QSOs found no
 * outline, and whether the outline resources could not be read.
 */
public final class AreaOverlayData {
    public final ReadOnlyList areaList;
    public final Map workedAreas;
    public final Map shapes;
    public final int unmappedQsoCount;
    public final boolean boundariesUnavailable;

    public AreaOverlayData(ReadOnlyList areaList, Map workedAreas, Map shapes, int unmappedQsoCount,
            boolean boundariesUnavailable) {
        this.areaList = areaList;
        this.workedAreas = workedAreas;
        this.shapes = shapes;
        this.unmappedQsoCount = unmappedQsoCount;
        this.boundariesUnavailable = boundariesUnavailable;
    }
}
