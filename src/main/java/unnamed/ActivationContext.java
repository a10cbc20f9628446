package unnamed;

public class ActivationContext {
}
