package unnamed;

public class BackupSettings {
}
