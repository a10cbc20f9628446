package unnamed;

public class ConfirmationAction {
}
