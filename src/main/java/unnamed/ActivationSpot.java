package unnamed;

public class ActivationSpot {
}
