package unnamed;

public class AppUpdater {
}
