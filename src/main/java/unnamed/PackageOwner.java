package unnamed;

public class PackageOwner {
}
