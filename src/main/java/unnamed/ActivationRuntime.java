package unnamed;

public class ActivationRuntime {
}
