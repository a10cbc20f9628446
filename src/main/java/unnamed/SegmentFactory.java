/*
 * Function reference that builds a SemaphoreSegment from a segment id and the previous segment.
 * The shared INSTANCE is the one used as the segment factory.
 */
package unnamed;

public final class SegmentFactory extends ReflectiveFunctionReference implements BinaryFunction {
    public static final SegmentFactory INSTANCE = new SegmentFactory(2, SemaphoreConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    public SegmentFactory(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        // The id arrives boxed as a Number, so Integer and Long values are both accepted.
        long longValue = ((Number) obj).longValue();
        SemaphoreSegment previous = (SemaphoreSegment) obj2;
        int i = SemaphoreConstants.maxSpinCycles;
        return new SemaphoreSegment(longValue, previous, 0);
    }
}
