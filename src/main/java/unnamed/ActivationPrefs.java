package unnamed;

public class ActivationPrefs {
}
