package unnamed;

public class FeedTask {
}
