package unnamed;

public class DatabaseService {
}
