package unnamed;

public class AlertDetails {
}
