package unnamed;

/**
 * Takes a choice the operator picked in a selector, such as a stop mode or a band choice
 * (ActionClickListener kind 12 hands each to its own consumer).
 */
public interface SelectionConsumer<T> {
    void accept(T choice);
}
