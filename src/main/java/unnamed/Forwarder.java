package unnamed;

public class Forwarder {
}
