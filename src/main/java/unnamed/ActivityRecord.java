package unnamed;

public class ActivityRecord {
}
