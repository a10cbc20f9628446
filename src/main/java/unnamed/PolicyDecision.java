package unnamed;

public class PolicyDecision {
}
