package unnamed;

public class CompletionLatch {
}
