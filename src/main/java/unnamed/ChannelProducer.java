package unnamed;

public class ChannelProducer {
}
