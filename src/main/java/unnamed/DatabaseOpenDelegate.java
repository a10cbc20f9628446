package unnamed;

public class DatabaseOpenDelegate {
}
