package unnamed;

public class CarrierWorker {
}
