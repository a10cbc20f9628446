package unnamed;

public class FlagRunnable {
}
