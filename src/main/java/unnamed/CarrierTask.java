package unnamed;

public class CarrierTask {
}
