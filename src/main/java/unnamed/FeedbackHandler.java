package unnamed;

public class FeedbackHandler {
}
