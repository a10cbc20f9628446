package unnamed;

public class ConfirmationPanel {
}
