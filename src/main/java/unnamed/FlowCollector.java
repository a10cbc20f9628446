package unnamed;

/**
 * A flow that hands its values, one at a time, to the collector it is given. The result is
 * COROUTINE_SUSPENDED while collection waits, otherwise Unit once the flow has finished.
 */
public interface FlowCollector {
    Object collect(Mapper collector, Dispatcher continuation);
}
