package unnamed;

public class ActivationSaveAction {
}
