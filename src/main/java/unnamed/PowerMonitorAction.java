package unnamed;

public class PowerMonitorAction {
}
