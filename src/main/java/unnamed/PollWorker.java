package unnamed;

public class PollWorker {
}
