package unnamed;

public class CandidateOverride {
}
