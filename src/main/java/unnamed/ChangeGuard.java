package unnamed;

public class ChangeGuard {
}
