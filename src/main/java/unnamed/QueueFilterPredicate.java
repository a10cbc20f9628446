package unnamed;

public class QueueFilterPredicate {
}
