package unnamed;

public class AlertScheduler {
}
