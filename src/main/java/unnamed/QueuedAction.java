package unnamed;

public class QueuedAction {
}
