package unnamed;

public class PermissionRetryTask {
}
