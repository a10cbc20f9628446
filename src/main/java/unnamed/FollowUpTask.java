package unnamed;

public class FollowUpTask {
}
