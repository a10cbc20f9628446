package unnamed;

public class ClockListener {
}
