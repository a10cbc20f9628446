package unnamed;

/**
 * The reflection back end used when the full Kotlin reflection library is absent. Lambdas render
 * their own text and class references are built directly, so it carries no behaviour of its own;
 * {@link Reflection} only checks that one is present.
 */
public class ReflectionFactory {
}
