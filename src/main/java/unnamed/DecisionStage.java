package unnamed;

public class DecisionStage {
}
