package unnamed;

public class BindingAction {
}
