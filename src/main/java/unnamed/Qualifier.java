/*
 * Holds a qualification factor, a SpotClient as criteria and a ListCounter fallback; DEFAULT uses
 * target 0, factor 1 and SpotClient(8).
 */
package unnamed;

public final class Qualifier {
  public static final Qualifier DEFAULT = new Qualifier(0, 1, new SpotClient(8));
  public final int factor;
  public final SpotClient criteria;
  public final ListCounter fallback;

  public Qualifier(int duration, int opportunityFactor, SpotClient criteria) {
    // The fallback defaults to a SemicolonCountRule built from the same duration.
    this(duration, opportunityFactor, criteria, new SemicolonCountRule(duration));
  }

  public Qualifier(int target, int factor, SpotClient criteria, ListCounter toIntFunction) {
    // A negative target ends construction with an exception.
    if (target < 0) {
      RemoteDataLoader.throwIllegalMessage("Qualification target cannot be negative");
      throw null;
    }
    // A zero factor becomes 1; any other value, negatives included, is kept as given.
    this.factor = factor == 0 ? 1 : factor;
    this.criteria = criteria;
    this.fallback = toIntFunction;
  }
}
