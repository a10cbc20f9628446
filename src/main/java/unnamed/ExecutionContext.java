/*
 * Context looked up by key, with removal, combination and folding over its elements.
 */
package unnamed;

public interface ExecutionContext {
    ExecutionContext without(ContextKey key);

    Object fold(Object initial, FoldOperation operation);

    ExecutionContext combine(ExecutionContext other);

    ContextElement get(ContextKey key);
}
