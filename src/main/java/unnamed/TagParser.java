/*
 * Holds one shared compiled pattern for tags of the form <NAME:LENGTH> followed by a value.
 */
package unnamed;

import java.util.regex.Pattern;

public abstract class TagParser {
    /**
     * Group 1 is the name, 2 is the length digits, and 3 is the text up to any whitespace before
     * the next '<'; for "<CALL:4>K1AB <EOR>" this gives CALL, 4 and K1AB, and a value with no
     * later '<' does not match.
     */
    public static final Pattern tagPattern = Pattern.compile("<([A-Z0-9_]+):(\\d+)>\\s*([^<]*?)(?=\\s*<)");
}
