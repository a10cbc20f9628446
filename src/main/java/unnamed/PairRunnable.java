package unnamed;

public class PairRunnable {
}
