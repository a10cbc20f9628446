/*
 * Holds the input with leading and trailing whitespace removed by String.trim; a null input throws
 * NullPointerException.
 */
package unnamed;

public final class TrimmedText {
  public final String text;

  public TrimmedText(String input) {
    text = input.trim();
  }
}
