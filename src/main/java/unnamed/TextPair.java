package unnamed;

/**
 * Holds a name and a value with no null checks, so either may be null.
 */
public final class TextPair {
    public final String name;
    public final String value;
    /** The texts last shown in the two call fields; a reflow clears both so they are drawn again. */
    public String primary;
    public String secondary;

    public TextPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
