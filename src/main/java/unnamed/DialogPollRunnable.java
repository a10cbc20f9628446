package unnamed;

public class DialogPollRunnable {
}
