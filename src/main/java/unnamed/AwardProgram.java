package unnamed;

public class AwardProgram {
}
