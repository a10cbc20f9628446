package unnamed;

public class CompletionTask {
}
