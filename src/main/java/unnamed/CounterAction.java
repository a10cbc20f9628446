package unnamed;

public class CounterAction {
}
