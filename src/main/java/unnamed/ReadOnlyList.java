/*
 * Exposes a list as an unmodifiable view over a new list, and offers a helper that shifts an angle
 * by whole turns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ReadOnlyList {
    public final List items;

    public ReadOnlyList(List list) {
        List unmodifiableList;
        // A null argument yields the shared empty list instead of a new one.
        if (list == null) {
            unmodifiableList = Collections.EMPTY_LIST;
        } else {
            ArrayList arrayList = new ArrayList(list.size());
            Iterator it = list.iterator();
            while (it.hasNext()) {
                CodeUtils.addNextNonNull(it, arrayList);
            }
            // Because the list is wrapped unmodifiable, items cannot be changed through this
            // object.
            unmodifiableList = Collections.unmodifiableList(arrayList);
        }
        this.items = unmodifiableList;
    }

    /** Shifts angle by whole turns so that it lies nearest to reference. */
    public static double wrapAngleNear(double angle, double reference) {
        // Worked case: angle 350 with reference 10 gives (10 - 350) / 360 = -0.944, which rint
        // rounds to -1. The result is 350 - 360 = -10.
        double angle2 = (reference - angle) / 360.0d;
        return angle + (Math.rint(angle2) * 360.0d);
    }

    public ReadOnlyList(ArrayList arrayList) {
        ArrayList copy = new ArrayList(arrayList.size());
        int size = arrayList.size();
        Object obj;
        for (int i = 0; i < size; i = CodeUtils.addToListAndSum(i, 1, obj, copy, obj)) {
            obj = arrayList.get(i);
        }
        this.items = Collections.unmodifiableList(copy);
    }
}
