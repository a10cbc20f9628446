package unnamed;

public class GuardedBooleanSupplier {
}
