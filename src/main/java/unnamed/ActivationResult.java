package unnamed;

public class ActivationResult {
}
