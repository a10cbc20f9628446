package unnamed;

public class CycleHistory {
}
