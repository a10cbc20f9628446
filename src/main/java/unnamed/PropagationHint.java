package unnamed;

public class PropagationHint {
}
