package unnamed;

public class CoordinatorTask {
}
