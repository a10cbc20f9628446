package unnamed;

public class ClockFix {
}
