package unnamed;

/**
 * A collector's emit as a three-argument function of (collector, value, continuation), kept as
 * one shared instance so that a flow can hand values on without building a function each time.
 */
public final class Combiner implements TriFunction {
    public static final Combiner INSTANCE = new Combiner();

    @Override
    public Object apply(Object collector, Object value, Object continuation) {
        return ((Mapper) collector).apply(value, (Dispatcher) continuation);
    }
}
