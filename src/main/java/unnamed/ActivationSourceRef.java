package unnamed;

public class ActivationSourceRef {
}
