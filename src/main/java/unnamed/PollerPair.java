package unnamed;

public class PollerPair {
}
