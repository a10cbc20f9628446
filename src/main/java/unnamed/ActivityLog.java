package unnamed;

public class ActivityLog {
}
