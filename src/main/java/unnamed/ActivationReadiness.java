package unnamed;

public class ActivationReadiness {
}
