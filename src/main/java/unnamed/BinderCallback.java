package unnamed;

public class BinderCallback {
}
