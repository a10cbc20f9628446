package unnamed;

import java.util.List;

/**
 * The step of a list copy loop under the names StationUpdateTask and QsoActionPanel call it by;
 * CodeUtils.addAndStep is the step itself (the element is checked to be non-null, appended, and
 * the next index returned).
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static int appendChecked(int index, int step, Object checked, List destination, Object element) {
        return CodeUtils.addAndStep(index, step, checked, destination, element);
    }

    public static int addAndStep(int index, int step, Object checked, List destination, Object element) {
        return CodeUtils.addAndStep(index, step, checked, destination, element);
    }
}
