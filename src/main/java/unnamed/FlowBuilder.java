package unnamed;

public class FlowBuilder {
}
