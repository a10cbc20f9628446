package unnamed;

public class ActivationSite {
}
