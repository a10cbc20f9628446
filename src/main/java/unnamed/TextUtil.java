package unnamed;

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

}
