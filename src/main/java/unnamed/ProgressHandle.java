package unnamed;

public class ProgressHandle {
}
