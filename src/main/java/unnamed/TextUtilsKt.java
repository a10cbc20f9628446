/*
 * Static string helpers for searches with optional case folding, bounded region matching, line
 * splitting, blank checks, trimming and substring extraction. The $default variants take a bit
 * mask: bit 2 resets the start index to 0. In indexOf$default, bit 4 also forces a case-sensitive
 * search.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TextUtilsKt extends TextUtil {
    public static boolean contains(String str, String str2, boolean z) {
        // Mask 2 starts the search at 0 and keeps the caller's case flag. For example, ("Hello",
        // "ll", false) takes the String.indexOf path, finds index 2 and returns true.
        return indexOf$default(0, 2, str, str2, z) >= 0;
    }

    public static final int indexOfImpl(CharSequence charSequence, String str, int i, boolean z) {
        charSequence.getClass();
        str.getClass();
        // A case-sensitive search in a String uses String.indexOf. Everything else tries each
        // start from the clamped index up to the progression's last value.
        if (!z && (charSequence instanceof String)) {
            return ((String) charSequence).indexOf(str, i);
        }
        int length = charSequence.length();
        if (i < 0) {
            i = 0;
        }
        int last = new IntProgression(i, length > charSequence.length() ? charSequence.length() : length, 1).last;
        if (charSequence instanceof String) {
            if (i <= last) {
                while (true) {
                    String str2 = (String) charSequence;
                    boolean zRegionMatches = !z ? str.regionMatches(0, str2, i, str.length()) : str.regionMatches(z, 0, str2, i, str.length());
                    if (zRegionMatches) {
                        return i;
                    }
                    if (i == last) {
                        break;
                    }
                    i++;
                }
            }
        } else if (i <= last) {
            for (; !regionMatchesImpl(i, str.length(), charSequence, str, z); i++) {
                if (i == last) {
                    return -1;
                }
            }
            return i;
        }
        return -1;
    }

    public static int indexOf$default(int i, int i2, CharSequence charSequence, String str, boolean z) {
        if ((i2 & 2) != 0) {
            i = 0;
        }
        return indexOfImpl(charSequence, str, i, (i2 & 4) != 0 ? false : z);
    }

    /** Same as indexOfChar$default, under the name ClassReference2 calls. */
    public static int indexOfChar(String str, char c, int i, int i2) {
        return indexOfChar$default(str, c, i, i2);
    }

    public static int indexOfChar$default(String str, char c, int i, int i2) {
        if ((i2 & 2) != 0) {
            i = 0;
        }
        return str.indexOf(c, i);
    }

    public static boolean isBlankString(String str) {
        str.getClass();
        // An empty string has no character that could fail the test, so it counts as blank.
        for (int i = 0; i < str.length(); i++) {
            if (!StationUtils.isWhitespaceOrSpace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static List toCharList(CharSequence charSequence) {
        LineIterator lineIterator = new LineIterator(charSequence);
        // No lines gives an empty list, one line gives a singleton list, and more lines give an
        // ArrayList in order.
        if (!lineIterator.hasNext()) {
            return Collections.emptyList();
        }
        Object next = lineIterator.next();
        if (!lineIterator.hasNext()) {
            return AlignmentWindow.singletonList(next);
        }
        ArrayList<Object> arrayList = new ArrayList<>();
        arrayList.add(next);
        while (lineIterator.hasNext()) {
            arrayList.add(lineIterator.next());
        }
        return arrayList;
    }

    public static final boolean regionMatchesImpl(int i, int i2, CharSequence charSequence, String str, boolean z) {
        str.getClass();
        charSequence.getClass();
        // An out-of-range offset, or a count beyond the pattern length, gives false rather than
        // throwing.
        if (i < 0 || str.length() - i2 < 0 || i > charSequence.length() - i2) {
            return false;
        }
        for (int i3 = 0; i3 < i2; i3++) {
            char charAt = str.charAt(i3);
            char charAt2 = charSequence.charAt(i + i3);
            if (charAt != charAt2) {
                if (!z) {
                    return false;
                }
                // Case-insensitive mode accepts a pair of characters that are equal after
                // upper-casing, or after lower-casing the upper-cased forms.
                char upper = Character.toUpperCase(charAt);
                char upper2 = Character.toUpperCase(charAt2);
                if (upper != upper2 && Character.toLowerCase(upper) != Character.toLowerCase(upper2)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String substringAfter(String str, String str2, String str3) {
        int index = indexOf$default(0, 6, str, str2, false);
        // Mask 6 searches from 0, case-sensitively. For example, ("key=value", "=", "") gives
        // "value", and a missing delimiter returns str3.
        return index == -1 ? str3 : str.substring(str2.length() + index, str.length());
    }

    public static String substringAfterLastSlash(String str) {
        str.getClass();
        str.getClass();
        int lastIndex = str.lastIndexOf(47, str.length() - 1);
        // Returns the text after the last match, or the whole string when there is none.
        return lastIndex == -1 ? str : str.substring(lastIndex + 1, str.length());
    }

    public static String takeMaxLength(String str) {
        str.getClass();
        // Keeps at most the first 127 characters; shorter strings come back whole.
        return str.substring(0, 127 <= str.length() ? 127 : str.length());
    }

    public static CharSequence trimmed(String str) {
        int length = str.length() - 1;
        int length2 = 0;
        boolean z = false;
        // Moves the start forward past leading whitespace, then moves the end back past trailing
        // whitespace. For example, " ab " ends with start 1 and last index 2 and gives "ab", while
        // an all-whitespace string gives an empty sequence.
        while (length2 <= length) {
            boolean zIsWhitespaceOrSpace = StationUtils.isWhitespaceOrSpace(str.charAt(!z ? length2 : length));
            if (!z) {
                if (zIsWhitespaceOrSpace) {
                    length2++;
                } else {
                    z = true;
                }
            } else {
                if (!zIsWhitespaceOrSpace) {
                    break;
                }
                length--;
            }
        }
        return str.subSequence(length2, length + 1);
    }
}
