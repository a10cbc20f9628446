package unnamed;

public class ActivationSetListPanel {
}
