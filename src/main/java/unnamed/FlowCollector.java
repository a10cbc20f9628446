package unnamed;

public class FlowCollector {
}
