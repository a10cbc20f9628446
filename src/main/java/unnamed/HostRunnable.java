package unnamed;

public class HostRunnable {
}
