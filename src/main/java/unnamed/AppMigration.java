package unnamed;

public class AppMigration {
}
