package unnamed;

public class PowerMeter {
}
