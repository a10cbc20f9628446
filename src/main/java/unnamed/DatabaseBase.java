package unnamed;

public class DatabaseBase {
}
