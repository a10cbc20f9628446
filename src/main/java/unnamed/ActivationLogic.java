package unnamed;

public class ActivationLogic {
}
