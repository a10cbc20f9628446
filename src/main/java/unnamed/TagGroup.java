/*
 * Immutable group of a name, a prefix and suffixes, rendered either as a full description or as a
 * short label. Name and prefix pass through Geography.normalize, and suffixes are copied into an
 * unmodifiable list, with null taken as empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TagGroup {
    public final String name;
    public final String prefix;
    public final List suffixes;
    public static final TagGroup EMPTY = new TagGroup("", "", Collections.EMPTY_LIST);

    public TagGroup(String p0, String p1, List p2)
    {

        this.name = Geography.normalize(p0);
        this.prefix = Geography.normalize(p1);
        List listHaveMiddleColumnPadding = p2;
        // The copy keeps later changes to the caller's list out of this group.
        listHaveMiddleColumnPadding = p2 == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(new ArrayList(listHaveMiddleColumnPadding));
        this.suffixes = listHaveMiddleColumnPadding;
    }

    /**
     * An empty prefix gives the name, and a prefix with no suffixes gives the prefix. Otherwise
     * each suffix is joined to the prefix with "-" and the results with "/"; for example, prefix
     * "K" with suffixes A and B gives "K-A/K-B".
     */
    public final String describe() {
        final String prefix = this.prefix;
        if (prefix.isEmpty()) {
            return this.name;
        }
        final List suffixes = this.suffixes;
        if (suffixes.isEmpty()) {
            return prefix;
        }
        final ArrayList<String> list = new ArrayList<String>();
        final Iterator iterator = suffixes.iterator();
        while (iterator.hasNext()) {
            String string = (String)iterator.next();
            list.add(prefix + "-" + string);
        }
        return String.join("/", list);
    }

    /**
     * A suffix is appended only when there is exactly one, giving for example "K-A"; none or
     * several give the bare prefix, and an empty prefix gives "".
     */
    public final String shortLabel() {
        final String prefix = this.prefix;
        if (prefix.isEmpty()) {
            return "";
        }
        final List suffixes = this.suffixes;
        String s;
        if (suffixes.size() == 1) {
            s = (String)suffixes.get(0);
            s = prefix + "-" + s;
        }
        else {
            s = prefix;
        }
        return s;
    }

}
