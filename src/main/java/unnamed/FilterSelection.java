package unnamed;

public class FilterSelection {
}
