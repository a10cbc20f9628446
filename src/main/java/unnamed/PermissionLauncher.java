package unnamed;

public class PermissionLauncher {
}
