package unnamed;

/**
 * A one-argument step: a database query run against the connection it is given, or a function
 * applied to one value. What the input is depends on the implementation.
 */
public interface Query {
    Object execute(Object input);
}
