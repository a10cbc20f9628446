package unnamed;

public class DatabaseProvider {
}
