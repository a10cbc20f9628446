package unnamed;

/**
 * Common supertype of the placeholder types; instances are told apart by their class alone.
 */
public abstract class PlaceholderBase {
}
