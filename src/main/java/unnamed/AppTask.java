package unnamed;

public class AppTask {
}
