package unnamed;

public class BandEvidence {
}
