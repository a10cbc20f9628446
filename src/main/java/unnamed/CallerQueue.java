package unnamed;

public class CallerQueue {
}
