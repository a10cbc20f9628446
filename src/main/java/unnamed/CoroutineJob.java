package unnamed;

public class CoroutineJob {
}
