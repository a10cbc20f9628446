package unnamed;

public class AlertStore {
}
