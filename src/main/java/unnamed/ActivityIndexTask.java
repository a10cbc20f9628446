package unnamed;

public class ActivityIndexTask {
}
