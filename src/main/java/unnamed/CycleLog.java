package unnamed;

public class CycleLog {
}
