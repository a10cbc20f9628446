package unnamed;

public class ActivityInsertTask {
}
