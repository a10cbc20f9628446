package unnamed;

public class DependencyStore {
}
