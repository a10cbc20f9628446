package unnamed;

public class BackupLocation {
}
