package unnamed;

public class ActivationController {
}
