package unnamed;

public class AlertPlayer {
}
