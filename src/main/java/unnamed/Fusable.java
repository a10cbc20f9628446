package unnamed;

/**
 * A flow that can merge a following buffer or context change into itself instead of adding an
 * operator layer. capacity uses the channel constants (-3 default, -2 buffered, 0 rendezvous).
 */
public interface Fusable {
    FlowPredicate fuse(Composable context, int capacity, BufferOverflow overflow);
}
