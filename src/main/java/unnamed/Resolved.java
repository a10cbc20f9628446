package unnamed;

/** A callable that a function or property reference resolves to. */
public interface Resolved {
}
