package unnamed;

public class AppFileFilter {
}
