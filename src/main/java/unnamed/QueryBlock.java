package unnamed;

public class QueryBlock {
}
