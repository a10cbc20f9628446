package unnamed;

public class ActivationFlow {
}
