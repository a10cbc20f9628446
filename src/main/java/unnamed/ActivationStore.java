package unnamed;

public class ActivationStore {
}
