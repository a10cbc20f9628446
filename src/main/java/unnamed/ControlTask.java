package unnamed;

public class ControlTask {
}
