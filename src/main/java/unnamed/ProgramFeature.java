package unnamed;

public class ProgramFeature {
}
