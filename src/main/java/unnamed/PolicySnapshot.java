package unnamed;

public class PolicySnapshot {
}
