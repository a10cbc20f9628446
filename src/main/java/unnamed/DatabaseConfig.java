package unnamed;

public class DatabaseConfig {
}
