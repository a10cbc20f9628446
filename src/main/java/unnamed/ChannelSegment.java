package unnamed;

public class ChannelSegment {
}
