package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TextUtil extends TextBase {
    public static boolean equalsIgnoreCaseOrBothNull(final String first, final String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    public static String replaceAllOccurrences(
            final String text,
            final String target,
            final String replacement
    ) {
        // Returns the same text instance when the target never occurs, so nothing is copied.
        int position = TextUtilsKt.indexOfImpl(text, target, 0, false);
        if (position < 0) return text;
        final int targetLength = target.length();
        // An empty target would match at the same position forever, so the search then advances by
        // one character.
        final int stepSize = targetLength < 1 ? 1 : targetLength;
        final int newLength = text.length() - targetLength + replacement.length();
        // A negative capacity means the int sum overflowed.
        if (newLength < 0) throw new OutOfMemoryError();
        StringBuilder replaced = new StringBuilder(newLength);
        int previousIndex = 0;
        do {
            // Generally for all occurrences: add chars from current (prevIndex..index)
            replaced.append(text, previousIndex, position).append(replacement);
            // Then increment previous index to skip replaced part
            previousIndex = position + targetLength;
            if (position >= text.length()) break;
            // Find next occurrence, if missing - the rest of the string will be copied in the end.
            position = TextUtilsKt.indexOfImpl(text, target, position + stepSize, false);
        } while (position > 0);
        return replaced.append(text, previousIndex, text.length()).toString();
    }

    public static boolean startsWithChecked(final String text, final String prefix) {
        // Throws NullPointerException for a null text.
        text.getClass();
        return text.startsWith(prefix);
    }

    // Kotlin string-template helpers: each appends its pieces in order.

    public static StringBuilder builderOf(final String first, final String second, final String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static String concat(final String first, final String second, final String third) {
        return first + second + third;
    }

    public static StringBuilder appendLong(final StringBuilder builder, final String before, final long value,
            final String after) {
        return builder.append(before).append(value).append(after);
    }

    public static String appendTail(final StringBuilder builder, final String first, final String second) {
        return builder.append(first).append(second).toString();
    }

    public static String appendClosing(final StringBuilder builder, final String value, final String closing) {
        return builder.append(value).append(closing).toString();
    }

    public static String appendAll(final StringBuilder builder, final String first, final String second,
            final String third) {
        return builder.append(first).append(second).append(third).toString();
    }

    /** The prefix and the failure's class name; the message is left out of the log. */
    public static String withError(final String prefix, final Throwable error) {
        return CodeUtils.withExceptionName(prefix, error);
    }

    public static String describeFailure(final String prefix, final Throwable error) {
        return CodeUtils.withExceptionName(prefix, error);
    }

    /** Moves the iterator's next element into the list. */
    public static void addNext(final Iterator iterator, final ArrayList list) {
        list.add(iterator.next());
    }

    /**
     * Adds the element and returns the next index, for a copy loop that adds in its update step.
     * The last argument is the same element again.
     */
    public static int addAndAdvance(final int index, final int step, final Object element, final ArrayList list,
            final Object sameElement) {
        list.add(element);
        return index + step;
    }
}
