package unnamed;

public class ProgramRef {
}
