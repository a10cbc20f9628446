package unnamed;

public class FallbackPermissionListener {
}
