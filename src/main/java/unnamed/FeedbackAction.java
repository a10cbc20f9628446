package unnamed;

public class FeedbackAction {
}
