package unnamed;

public class ConsumerAdapter {
}
