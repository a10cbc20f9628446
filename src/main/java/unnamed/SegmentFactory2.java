/*
 * Function object that builds a SemaphoreSegment: apply takes a segment id and the previous
 * segment and returns a new segment built from both. CREATE_SEGMENT is one shared instance naming
 * createSegment in SemaphoreConstants.
 */
package unnamed;

public final class SegmentFactory2 extends ReflectiveFunctionReference implements
                                                           BinaryFunction
  {
    public final static SegmentFactory2 CREATE_SEGMENT = new SegmentFactory2(2, SemaphoreConstants.class,
                                                                      "createSegment",
        "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)"
                                                                      +
        "Lkotlinx/coroutines/sync/SemaphoreSegment;",
                                                                              1);

    public SegmentFactory2 (int arity, Class owner, String name, String signature,
                     int i)
      {
        super(arity, owner, name, signature, i);
      }

    @Override
    final public Object apply (Object id, Object previous)
      {
        // The id arrives boxed, so any Number works; its long value becomes the segment id.
        long segmentId = ((Number) id).longValue();
        SemaphoreSegment prev = (SemaphoreSegment) previous;
        int spinCycles = SemaphoreConstants.maxSpinCycles;

        return new SemaphoreSegment(segmentId, prev, 0);
      }
  }
