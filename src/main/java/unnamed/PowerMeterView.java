package unnamed;

public class PowerMeterView {
}
