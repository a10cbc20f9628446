package unnamed;

public class ProgressStore {
}
