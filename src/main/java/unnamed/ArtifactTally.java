package unnamed;

public class ArtifactTally {
}
