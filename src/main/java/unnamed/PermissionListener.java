package unnamed;

public class PermissionListener {
}
