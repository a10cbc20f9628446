package unnamed;

public class ContextChain {
}
