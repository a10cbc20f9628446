package unnamed;

public class ClockStatus {
}
