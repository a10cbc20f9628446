package unnamed;

public interface ChannelSender {
}
