package unnamed;

public class FilteredTask {
}
