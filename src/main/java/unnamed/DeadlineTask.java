package unnamed;

public class DeadlineTask {
}
