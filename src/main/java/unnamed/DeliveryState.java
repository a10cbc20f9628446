package unnamed;

public class DeliveryState {
}
