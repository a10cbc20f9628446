package unnamed;

public class ActivityLogWriteAttempt {
}
