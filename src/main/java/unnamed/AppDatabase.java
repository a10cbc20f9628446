package unnamed;

public class AppDatabase {
}
