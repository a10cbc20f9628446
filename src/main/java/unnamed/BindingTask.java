package unnamed;

public class BindingTask {
}
