/*
 * Declares no members of its own; all of its behaviour comes from PlaceholderBase.
 */
package unnamed;

public final class PlaceholderTk extends PlaceholderBase {
}
