package unnamed;

public class ProductMetricsCollector {
}
