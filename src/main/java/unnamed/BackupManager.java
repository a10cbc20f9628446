package unnamed;

public class BackupManager {
}
