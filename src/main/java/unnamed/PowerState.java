package unnamed;

public class PowerState {
}
