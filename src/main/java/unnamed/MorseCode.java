/*
 * Builds two unmodifiable lookup tables once, when the class loads: Morse pattern to text for
 * letters, digits and six punctuation marks, and the reverse direction keyed by Character. The
 * class is abstract and is used only through these static maps.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Morse code tables and lookups.
 */
public abstract class MorseCode {

    /** Morse pattern → text. */
    public static final Map morseToText;

    /** Text character → Morse pattern. */
    public static final Map textToMorse;

    static {
        // The array holds exactly 42 entries (26 letters, 10 digits, 6 punctuation); the loop
        // below reads a fixed count of 42, so the count and the array must change together.
        Map.Entry[] morseMappings = {
                // Letters A-Z
                new AbstractMap.SimpleImmutableEntry(".-", "A"),
                new AbstractMap.SimpleImmutableEntry("-...", "B"),
                new AbstractMap.SimpleImmutableEntry("-.-.", "C"),
                new AbstractMap.SimpleImmutableEntry("-..", "D"),
                new AbstractMap.SimpleImmutableEntry(".", "E"),
                new AbstractMap.SimpleImmutableEntry("..-.", "F"),
                new AbstractMap.SimpleImmutableEntry("--.", "G"),
                new AbstractMap.SimpleImmutableEntry("....", "H"),
                new AbstractMap.SimpleImmutableEntry("..", "I"),
                new AbstractMap.SimpleImmutableEntry(".---", "J"),
                new AbstractMap.SimpleImmutableEntry("-.-", "K"),
                new AbstractMap.SimpleImmutableEntry(".-..", "L"),
                new AbstractMap.SimpleImmutableEntry("--", "M"),
                new AbstractMap.SimpleImmutableEntry("-.", "N"),
                new AbstractMap.SimpleImmutableEntry("---", "O"),
                new AbstractMap.SimpleImmutableEntry(".--.", "P"),
                new AbstractMap.SimpleImmutableEntry("--.-", "Q"),
                new AbstractMap.SimpleImmutableEntry(".-.", "R"),
                new AbstractMap.SimpleImmutableEntry("...", "S"),
                new AbstractMap.SimpleImmutableEntry("-", "T"),
                new AbstractMap.SimpleImmutableEntry("..-", "U"),
                new AbstractMap.SimpleImmutableEntry("...-", "V"),
                new AbstractMap.SimpleImmutableEntry(".--", "W"),
                new AbstractMap.SimpleImmutableEntry("-..-", "X"),
                new AbstractMap.SimpleImmutableEntry("-.--", "Y"),
                new AbstractMap.SimpleImmutableEntry("--..", "Z"),

                // Digits 0-9
                new AbstractMap.SimpleImmutableEntry("-----", "0"),
                new AbstractMap.SimpleImmutableEntry(".----", "1"),
                new AbstractMap.SimpleImmutableEntry("..---", "2"),
                new AbstractMap.SimpleImmutableEntry("...--", "3"),
                new AbstractMap.SimpleImmutableEntry("....-", "4"),
                new AbstractMap.SimpleImmutableEntry(".....", "5"),
                new AbstractMap.SimpleImmutableEntry("-....", "6"),
                new AbstractMap.SimpleImmutableEntry("--...", "7"),
                new AbstractMap.SimpleImmutableEntry("---..", "8"),
                new AbstractMap.SimpleImmutableEntry("----.", "9"),

                // Punctuation
                new AbstractMap.SimpleImmutableEntry("-..-.", "/"),
                new AbstractMap.SimpleImmutableEntry("-....-", "-"),
                new AbstractMap.SimpleImmutableEntry(".-.-.-", "."),
                new AbstractMap.SimpleImmutableEntry("--..--", ","),
                new AbstractMap.SimpleImmutableEntry("..--..", "?"),
                new AbstractMap.SimpleImmutableEntry("-...-", "=")
        };
        // The initial capacity matches the number of entries.
        HashMap binaryTree = new HashMap(42);

        for (int idx = 0; idx < 42; idx++) {
            Map.Entry entry = morseMappings[idx];
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);

            // put returns the previous value, so a non-null result means a pattern appears twice
            // and class initialization fails with a "duplicate key: " message naming it.
            if (binaryTree.put(key, value) != null) {
                RemoteDataLoader.throwIllegalArgumentWithMessage(key, "duplicate key: ");
                throw null;
            }
        }

        morseToText = Collections.unmodifiableMap(binaryTree);
        HashMap reverseTree = new HashMap();

        // Each text value is a single character, so charAt(0) is the whole value, e.g. "-..-." to
        // "/" becomes '/' to "-..-.". All 42 texts are distinct, so the reverse map also has 42
        // entries.
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) morseToText.entrySet()) {
            reverseTree.put(entry.getValue().charAt(0), entry.getKey());
        }

        // The reverse entries are null-checked and copied into a map presized to their count
        // before it is wrapped as unmodifiable.
        HashMap initializationMap = new HashMap(reverseTree.size());
        for (Object entry : reverseTree.entrySet()) {
            Map.Entry entry1 = (Map.Entry) entry;
            Object key = entry1.getKey();
            Objects.requireNonNull(key);
            Object value = entry1.getValue();
            Objects.requireNonNull(value);

            initializationMap.put(key, value);
        }

        textToMorse = Collections.unmodifiableMap(initializationMap);
    }
}
