package unnamed;

public class CandidateResult {
}
