package unnamed;

public class DecisionContext {
}
