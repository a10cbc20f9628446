package unnamed;

public class QueuePredicates {
}
