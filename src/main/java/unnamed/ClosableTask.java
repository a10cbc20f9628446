package unnamed;

public class ClosableTask {
}
