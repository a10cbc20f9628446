package unnamed;

public class ActivationRequest {
}
