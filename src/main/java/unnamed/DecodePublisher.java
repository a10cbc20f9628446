package unnamed;

public class DecodePublisher {
}
