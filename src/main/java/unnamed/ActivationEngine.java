package unnamed;

public class ActivationEngine {
}
