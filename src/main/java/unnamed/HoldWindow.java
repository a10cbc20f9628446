package unnamed;

public class HoldWindow {
}
