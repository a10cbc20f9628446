package unnamed;

public class ActivationRun {
}
