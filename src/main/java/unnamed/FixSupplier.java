package unnamed;

public class FixSupplier {
}
