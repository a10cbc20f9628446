package unnamed;

/**
 * Tells whether a reply read so far is complete.
 */
public interface StringMatcher {
    boolean matches(String value);
}
