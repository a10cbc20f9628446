package unnamed;

public class DatabaseScheduler {
}
