package unnamed;

public class Executor2 {
}
