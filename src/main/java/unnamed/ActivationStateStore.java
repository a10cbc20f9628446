package unnamed;

public class ActivationStateStore {
}
