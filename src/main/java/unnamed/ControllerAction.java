package unnamed;

public class ControllerAction {
}
