package unnamed;

public class PhaseLockedAction {
}
