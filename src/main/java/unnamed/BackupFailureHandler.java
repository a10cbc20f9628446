package unnamed;

public class BackupFailureHandler {
}
