package unnamed;

public class DialogTracker {
}
