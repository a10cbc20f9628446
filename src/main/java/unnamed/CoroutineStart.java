package unnamed;

public class CoroutineStart {
}
