package unnamed;

/** Receives each store or settings object a repository binds while it is being built. */
public interface FieldBinder {
    void accept(Object value);
}
