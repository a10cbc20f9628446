package unnamed;

public class ChannelSelector {
}
