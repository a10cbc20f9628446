package unnamed;

public class ExpensiveResourceInvalidator {
}
