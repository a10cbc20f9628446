package unnamed;

import java.util.List;
import java.util.Objects;

/**
 * The step of a list copy loop: the element is checked to be non-null (the copies hold no
 * nulls), appended to the destination, and the next index is returned.
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static int appendChecked(int index, int step, Object checked, List destination, Object element) {
        Objects.requireNonNull(checked);
        destination.add(element);
        return index + step;
    }

    public static int addAndStep(int index, int step, Object checked, List destination, Object element) {
        return appendChecked(index, step, checked, destination, element);
    }
}
