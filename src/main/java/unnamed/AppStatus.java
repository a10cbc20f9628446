package unnamed;

public class AppStatus {
}
