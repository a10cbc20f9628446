package unnamed;

public class ContinuationGraph {
}
