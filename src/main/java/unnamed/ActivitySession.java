package unnamed;

public class ActivitySession {
}
