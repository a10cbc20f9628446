package unnamed;

public class AlertSchedulerWrapper {
}
