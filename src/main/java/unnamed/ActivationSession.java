package unnamed;

public class ActivationSession {
}
