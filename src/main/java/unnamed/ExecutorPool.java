package unnamed;

public class ExecutorPool {
}
