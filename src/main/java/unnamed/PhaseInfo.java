package unnamed;

public class PhaseInfo {
}
