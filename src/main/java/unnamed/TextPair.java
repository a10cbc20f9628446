package unnamed;

/**
 * Holds a name and a value with no null checks, so either may be null.
 */
public final class TextPair {
    public final String name;
    public final String value;

    public TextPair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
