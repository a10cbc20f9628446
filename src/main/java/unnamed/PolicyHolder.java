package unnamed;

public class PolicyHolder {
}
