package unnamed;

public class ActivityTask {
}
