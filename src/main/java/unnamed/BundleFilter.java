package unnamed;

public class BundleFilter {
}
