package unnamed;

public class ProgramFlags {
}
