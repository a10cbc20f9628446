package unnamed;

public class DecodeDecision {
}
