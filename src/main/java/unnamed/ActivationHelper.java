package unnamed;

public class ActivationHelper {
}
