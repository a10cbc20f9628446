package unnamed;

public class PollHandle {
}
