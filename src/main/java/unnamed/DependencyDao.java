package unnamed;

public class DependencyDao {
}
