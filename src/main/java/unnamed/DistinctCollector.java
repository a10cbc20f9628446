package unnamed;

import java.util.Objects;

import kotlin.Unit;

/**
 * The collector FlowWrapper puts in front of its downstream collector: a value equal to the one
 * emitted just before it is dropped, every other value is remembered and passed on.
 */
public final class DistinctCollector implements Mapper {
    public final FlowWrapper owner;
    public final MutableRef previous;
    public final Mapper downstream;

    public DistinctCollector(FlowWrapper owner, MutableRef previous, Mapper downstream) {
        this.owner = owner;
        this.previous = previous;
        this.downstream = downstream;
    }

    @Override
    public Object apply(Object value, Dispatcher continuation) {
        Object last = previous.value;
        if (last != OperatorUtils.UNSET && Objects.equals(last, value)) {
            return Unit.INSTANCE;
        }
        previous.value = value;
        return downstream.apply(value, continuation);
    }
}
