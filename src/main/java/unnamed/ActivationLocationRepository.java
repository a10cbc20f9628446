package unnamed;

public class ActivationLocationRepository {
}
