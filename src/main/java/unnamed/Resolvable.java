package unnamed;

/** A property that a property reference resolves to. */
public interface Resolvable extends Resolved {
}
