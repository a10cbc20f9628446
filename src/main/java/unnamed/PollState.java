package unnamed;

public class PollState {
}
