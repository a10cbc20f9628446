package unnamed;

public class DatabaseWrapper {
}
