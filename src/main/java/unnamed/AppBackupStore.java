package unnamed;

public class AppBackupStore {
}
