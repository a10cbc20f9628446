package unnamed;

public class QsoCandidate {
}
