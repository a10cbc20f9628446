package unnamed;

public class PrioritizedAction {
}
