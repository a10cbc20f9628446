package unnamed;

public class BatteryStateTracker {
}
