package unnamed;

public class AgentState {
}
