package unnamed;

public class ChooseActivationListener {
}
