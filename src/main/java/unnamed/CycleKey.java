package unnamed;

public class CycleKey {
}
