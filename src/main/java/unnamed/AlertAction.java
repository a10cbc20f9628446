package unnamed;

public class AlertAction {
}
