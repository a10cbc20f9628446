package unnamed;

public class BoolTaskRunnable {
}
