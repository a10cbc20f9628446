package unnamed;

public class DatabaseCallback {
}
