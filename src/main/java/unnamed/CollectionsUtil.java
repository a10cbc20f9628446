package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Collection copies and joins as Kotlin's collection functions make them. */
public final class CollectionsUtil {
    /** A new list with the elements in iteration order. */
    public static List toList(Iterable values) {
        ArrayList list = new ArrayList();
        for (Object value : values) {
            list.add(value);
        }
        return list;
    }

    /** A new set that keeps the first occurrence of each element, in order. */
    public static Set toSet(Iterable values) {
        LinkedHashSet set = new LinkedHashSet();
        for (Object value : values) {
            set.add(value);
        }
        return set;
    }

    /**
     * Joins the elements as text. Bits of defaults pick the default for an argument left out:
     * 1 separator (", "), 2 prefix (""), 4 postfix (""), 32 transform (none, so toString).
     */
    public static String joinToString(Iterable values, String separator, String prefix, String postfix,
            Executable transform, int defaults) {
        String sep = (defaults & 1) != 0 ? ", " : separator;
        String pre = (defaults & 2) != 0 ? "" : prefix;
        String post = (defaults & 4) != 0 ? "" : postfix;
        Executable map = (defaults & 32) != 0 ? null : transform;
        StringBuilder out = new StringBuilder(pre);
        Iterator iterator = values.iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            if (!first) {
                out.append(sep);
            }
            first = false;
            Object value = iterator.next();
            out.append(map == null ? String.valueOf(value) : String.valueOf(map.execute(value)));
        }
        return out.append(post).toString();
    }
}
