package unnamed;

public class FeedAction {
}
