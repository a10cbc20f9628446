package unnamed;

public class DatabaseBuilder {
}
