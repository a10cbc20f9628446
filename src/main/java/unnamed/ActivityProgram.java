package unnamed;

public class ActivityProgram {
}
