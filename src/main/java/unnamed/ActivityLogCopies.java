package unnamed;

public class ActivityLogCopies {
}
