package unnamed;

public class DismissAction {
}
