package unnamed;

public class FixConsumer {
}
