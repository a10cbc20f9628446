package unnamed;

/** Takes the items a producer hands over one at a time. */
public interface Collector {
    void collect(Object item);
}
