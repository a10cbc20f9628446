package unnamed;

public class ClickState {
}
