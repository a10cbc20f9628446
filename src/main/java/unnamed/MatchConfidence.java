/*
 * Three confidence levels for a match, ordered NONE, PROBABLE, EXACT.
 */
package unnamed;

public enum MatchConfidence {
  NONE,
  PROBABLE,
  EXACT
}
