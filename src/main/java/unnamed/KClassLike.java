package unnamed;

/**
 * A declaration container without full reflection: a class, or the package facade that holds
 * top-level declarations. Implementations compare by the Java class they stand for.
 */
public interface KClassLike {
}
